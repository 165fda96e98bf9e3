package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoadMoreFooter
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.gallery
import kotlinx.coroutines.flow.distinctUntilChanged

class GroupBuyMerchantDealsScreen : Screen {

    @Composable
    override fun Content() {
        val screenModel = rememberScreenModel<GroupBuyMerchantDealsScreenModel>()
        val deals by screenModel.deals.collectAsState()
        val loading by screenModel.loading.collectAsState()
        val loadingMore by screenModel.loadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val total by screenModel.total.collectAsState()
        val keyword by screenModel.keyword.collectAsState()
        val status by screenModel.status.collectAsState()
        val error by screenModel.error.collectAsState()
        val expired by screenModel.expired.collectAsState()
        val acting by screenModel.acting.collectAsState()
        var dealAction by remember { mutableStateOf<DealAction?>(null) }

        // Once the model reports expired, the screen leaves itself rather than showing stale data.
        LaunchedEffect(expired) {
            if (expired) {
                AppNavigator.pop()
            }
        }
        val isTopScreen = LocalIsTopScreen.current

        // This is true on first composition and again on returning from a pushed screen such as
        // the deal editor, so created or edited deals show up without a manual refresh.
        LaunchedEffect(isTopScreen) {
            if (isTopScreen) {
                screenModel.refresh()
            }
        }

        val listState = rememberLazyListState()
        // Load the next page once the list is scrolled near its end.
        LaunchedEffect(listState, hasMore, loadingMore, loading) {
            // The effect restarts whenever hasMore, loadingMore or loading changes, so the flags
            // read below are never stale. On restart snapshotFlow emits the current last index at
            // once, so if a page finishes loading while the list still sits near the end, the next
            // page is requested without further scrolling.
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
                .distinctUntilChanged()
                .collect { lastVisible ->
                    val lastIndex = listState.layoutInfo.totalItemsCount - 1
                    // totalItemsCount includes the header and footer items. With 10 deals there
                    // are 12 items: the header is 0, the deals are 1–10 and the footer is 11.
                    // lastIndex is 11, so loading starts once index 9, the ninth deal, is visible.
                    val nearEnd = lastVisible != null && lastVisible >= lastIndex - 2
                    if (nearEnd && hasMore && !loadingMore && !loading) {
                        screenModel.loadMore()
                    }
                }
        }

        MiniProgramMenuActions(
            MiniProgramMenuAction(title = "刷新", onClick = { screenModel.refresh() }),
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg),
        ) {
            GroupBuyTopBar(
                title = "商品管理",
                onBack = { AppNavigator.pop() },
            ) {
                Text(
                    text = "新建",
                    color = GroupBuyColors.accent,
                    fontSize = 14.sp,
                    modifier = Modifier
                        .groupBuyClickable { AppNavigator.push(GroupBuyMerchantDealEditScreen()) }
                        .padding(horizontal = 12.dp, vertical = 6.dp),
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(GroupBuyColors.cardBg)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    MerchantField(
                        value = keyword,
                        onValueChange = { screenModel.onKeywordChange(it) },
                        label = "搜索套餐标题",
                        modifier = Modifier.weight(1f),
                    )
                    Spacer(modifier = Modifier.width(10.dp))
                    Text(
                        text = "搜索",
                        color = GroupBuyColors.accent,
                        fontSize = 14.sp,
                        modifier = Modifier
                            .background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp))
                            .groupBuyClickable { screenModel.refresh() }
                            .padding(horizontal = 16.dp, vertical = 11.dp),
                    )
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each filter is a (value, label) pair. A chip is highlighted when its value
                    // equals the current status.
                    items(DEAL_STATUS_FILTERS) { (value, filterLabel) ->
                        val selected = status == value
                        Text(
                            text = filterLabel,
                            color = if (selected) Color.White else GroupBuyColors.mutedText,
                            fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                            modifier = Modifier
                                .background(
                                    if (selected) GroupBuyColors.accent else GroupBuyColors.fillMuted,
                                    RoundedCornerShape(10.dp),
                                )
                                .groupBuyClickable { screenModel.setStatus(value) }
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                        )
                    }
                }
            }
            // This line shows only when there are no deals and nothing is loading. The same error
            // also replaces the empty-state text below.
            if (error.isNotBlank() && deals.isEmpty() && !loading) {
                MerchantErrorLine(error, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }
            // The full-height spinner appears only when there is nothing to show yet. A refresh
            // with deals already loaded keeps the list on screen.
            if (loading && deals.isEmpty()) {
                GroupBuyLoading(modifier = Modifier.weight(1f))
            } else if (deals.isEmpty()) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    GroupBuyEmptyView(
                        text = error.ifBlank { "还没有团购套餐\n创建套餐后即可直接上架售卖" },
                        icon = Iconsax.Outline.gallery,
                        actionText = "新建套餐",
                        onAction = { AppNavigator.push(GroupBuyMerchantDealEditScreen()) },
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The header takes index 0, so deal indexes in the scroll check are shifted by
                    // one.
                    item {
                        Text(
                            text = "共 $total 个套餐 · 保存后可直接上架",
                            color = GroupBuyColors.hintText,
                            fontSize = 11.sp,
                        )
                    }
                    // Keying by id keeps each row's state tied to its deal across refreshes and
                    // new pages. Compose requires these keys to be unique within the list.
                    items(items = deals, key = { it.id }) { deal ->
                        DealItem(
                            deal = deal,
                            acting = acting,
                            onAction = { dealAction = it },
                        )
                    }
                    item {
                        GroupBuyLoadMoreFooter(
                            loadingMore = loadingMore,
                            hasMore = hasMore,
                            isEmpty = deals.isEmpty(),
                        )
                    }
                }
            }
        }
        // The dialog stays up while dealAction is non-null. Dismissal is ignored while acting so a
        // running action keeps its dialog. After confirming, it is cleared only through the
        // callback given to performAction.
        dealAction?.let { pending ->
            DealActionDialog(
                pending = pending,
                acting = acting,
                onDismiss = { if (!acting) dealAction = null },
                onConfirm = { screenModel.performAction(pending) { dealAction = null } },
            )
        }
    }
}
