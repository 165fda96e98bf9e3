/*
 * Renders the merchant's group-buy deal list with keyword search, status filter pills, infinite
 * scrolling and per-deal actions, all driven by state flows held in
 * GroupBuyMerchantDealsScreenModel. Content collects those flows, asks the model to refresh each
 * time the screen becomes the top screen, and requests the next page when the list nears its end.
 * DealItem turns each deal into a DealCard. Edit and stock/price clicks run directly, while
 * on-shelf, off-shelf and delete clicks are stored as a pending DealAction. DealActionDialog
 * confirms that action through performAction, which receives a callback that clears the pending
 * action.
 */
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
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.TextButton
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import coil3.compose.AsyncImage
import com.telravo.app.api.model.GroupBuyMerchantDeal
import com.telravo.app.features.groupbuy.components.groupBuyCardShape

class GroupBuyMerchantDealsScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps the model for the life of this Screen, so list, filter and
        // paging state survive recomposition and a return from pushed edit screens.
        val screenModel = rememberScreenModel { GroupBuyMerchantDealsScreenModel() }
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
        // Holds the action waiting for confirmation. It is local UI state, not model state, and
        // while it is non-null the dialog at the end of Content is shown.
        var dealAction by remember { mutableStateOf<DealAction?>(null) }

        // When the model reports expired, the screen removes itself from the stack. The effect is
        // keyed on the flag, so the pop runs once per change to true.
        LaunchedEffect(expired) {
            if (expired) {
                AppNavigator.pop()
            }
        }
        val isTopScreen = LocalIsTopScreen.current

        // The key also starts the effect on first composition while this screen is on top, so that
        // is where the first load comes from. Coming back from an edit screen flips the key to
        // true again and reloads, so changes made there appear in the list.
        LaunchedEffect(isTopScreen) {
            if (isTopScreen) {
                screenModel.refresh()
            }
        }

        val listState = rememberLazyListState()
        // Load the next page once the list is scrolled near its end.
        LaunchedEffect(listState, hasMore, loadingMore, loading) {
            snapshotFlow { listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index }
                .distinctUntilChanged()
                .collect { lastVisible ->
                    val lastIndex = listState.layoutInfo.totalItemsCount - 1
                    val nearEnd = lastVisible != null && lastVisible >= lastIndex - 2
                    // These guards keep loadMore from being called while either a refresh or a
                    // page load is still running.
                    if (nearEnd && hasMore && !loadingMore && !loading) {
                        screenModel.loadMore()
                    }
                }
        }

        // Adds a refresh entry to the host menu. It does the same as the search button, a full
        // refresh with the current keyword and status.
        MiniProgramMenuActions(
            MiniProgramMenuAction(label = "刷新", onClick = { screenModel.refresh() }),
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
                    // Typing only passes text to onKeywordChange. The list reloads when Search is
                    // tapped or the screen returns to the top.
                    MerchantField(
                        value = keyword,
                        onValueChange = { screenModel.onKeywordChange(it) },
                        placeholder = "搜索套餐标题",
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
                    // Each pair is destructured into a label and a status code. The null code is
                    // the "all" filter and is selected when the model's status is null.
                    items(DEAL_STATUS_FILTERS) { (filterLabel, value) ->
                        val selected = status == value
                        Text(
                            text = filterLabel,
                            color = if (selected) Color.White else GroupBuyColors.filterText,
                            fontSize = 12.sp,
                            fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                            modifier = Modifier
                                .background(
                                    if (selected) GroupBuyColors.accent else GroupBuyColors.filterPillBg,
                                    RoundedCornerShape(10.dp),
                                )
                                .groupBuyClickable { screenModel.onStatusChange(value) }
                                .padding(horizontal = 14.dp, vertical = 7.dp),
                        )
                    }
                }
            }
            // The error line only appears when nothing is loaded and no load is running, so a
            // failed page load beneath existing deals does not show it here.
            if (error.isNotBlank() && deals.isEmpty() && !loading) {
                MerchantErrorLine(error, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            }
            // The full-page spinner is used only for an empty list. A refresh over existing deals
            // keeps the list on screen.
            if (loading && deals.isEmpty()) {
                GroupBuyLoading(modifier = Modifier.weight(1f))
            } else if (deals.isEmpty()) {
                Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    GroupBuyEmptyView(
                        message = error.ifBlank { "还没有团购套餐\n创建套餐后即可直接上架售卖" },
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
                    // The header counts total from the model, not deals.size, so it can exceed the
                    // number of rows loaded so far.
                    item {
                        Text(
                            text = "共 $total 个套餐 · 保存后可直接上架",
                            color = GroupBuyColors.hintText,
                            fontSize = 11.sp,
                        )
                    }
                    // Keying by id keeps rows stable across refresh and paging. Ids must be unique
                    // in the list, because LazyColumn rejects duplicate keys.
                    items(items = deals, key = { it.id }) { deal ->
                        DealItem(
                            deal = deal,
                            acting = acting,
                            onAction = { dealAction = it },
                        )
                    }
                    item {
                        GroupBuyLoadMoreFooter(
                            isLoadingMore = loadingMore,
                            hasMore = hasMore,
                            isEmpty = deals.isEmpty(),
                        )
                    }
                }
            }
        }
        // Cancel and outside taps are ignored while acting is true. The pending action is
        // therefore cleared only by the callback passed to performAction or by a dismiss after the
        // action finishes.
        dealAction?.let { pending ->
            DealActionDialog(
                action = pending,
                loading = acting,
                onDismiss = { if (!acting) dealAction = null },
                onConfirm = { screenModel.performAction(pending) { dealAction = null } },
            )
        }
    }
}

// Status filter labels paired with the deal status code (null = all)
internal val DEAL_STATUS_FILTERS: List<Pair<String, Int?>> = listOf(
    "全部" to null,
    "草稿" to 0, "待审核" to 10, "驳回" to 20, "已上架" to 30, "已下架" to 40, "强制下架" to 50
)

/**
 * Draws one deal with its cover, title, status pill, type line, prices, stock and sales, any
 * status notices, and a row of action buttons. All buttons are greyed and unclickable while acting
 * is true.
 */
@Composable
internal fun DealCard(
    deal: GroupBuyMerchantDeal,
    acting: Boolean,
    onEdit: () -> Unit,
    onSku: () -> Unit,
    onOnShelf: () -> Unit,
    onOffShelf: () -> Unit,
    onDelete: () -> Unit
) {
    Column(
        Modifier.fillMaxWidth().background(GroupBuyColors.cardBg, groupBuyCardShape).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row {
            Box(
                Modifier.size(78.dp).background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp)),
                contentAlignment = Alignment.Center
            ) {
                // Shows the cover image when a URL is present, otherwise a gallery icon on the tag
                // background.
                if (deal.coverUrl.isNotBlank()) {
                    AsyncImage(model = deal.coverUrl, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                } else {
                    Icon(Iconsax.Outline.gallery, null, modifier = Modifier.size(26.dp), tint = GroupBuyColors.hintText)
                }
            }
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        if (deal.title.isBlank()) "未命名套餐" else deal.title, Modifier.weight(1f),
                        fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
                        color = GroupBuyColors.titleText, maxLines = 2, overflow = TextOverflow.Ellipsis
                    )
                    Spacer(Modifier.width(6.dp))
                    GbMerchantStatusPill(gbMerchantDealStatusText(deal.status), gbMerchantDealStatusColor(deal.status))
                }
                Text(
                    listOf(gbMerchantDealTypeText(deal.dealType), if (deal.subtitle.isBlank()) deal.dealNo else deal.subtitle)
                        .filter { it.isNotBlank() }.joinToString(" · "),
                    fontSize = 11.sp, color = GroupBuyColors.hintText, maxLines = 1, overflow = TextOverflow.Ellipsis
                )
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(gbMerchantCents(deal.salePriceCents), fontSize = 17.sp, fontWeight = FontWeight.Bold, color = GroupBuyColors.accent)
                    // The struck-through original price is shown only when it is strictly higher
                    // than the sale price, so equal or lower values are hidden.
                    if (deal.originalPriceCents > deal.salePriceCents) {
                        Spacer(Modifier.width(6.dp))
                        Text(gbMerchantCents(deal.originalPriceCents), fontSize = 11.sp, color = GroupBuyColors.hintText, textDecoration = TextDecoration.LineThrough)
                    }
                    Spacer(Modifier.weight(1f))
                    Text("库存 ${deal.stockAvailable} / 总 ${deal.stockTotal}", fontSize = 11.sp, color = GroupBuyColors.subText)
                }
                Text("已售 ${deal.soldCount} · 核销 ${deal.verifyCount}", fontSize = 11.sp, color = GroupBuyColors.hintText)
            }
        }

        // The reject reason appears only while the status is 20. A reason left on a deal after it
        // changes status is not shown.
        if (!deal.rejectReason.isBlank() && deal.status == 20) {
            Text(
                "驳回原因：${deal.rejectReason}",
                fontSize = 11.sp, color = GroupBuyColors.accent, lineHeight = 16.sp,
                modifier = Modifier.fillMaxWidth()
                    .background(GroupBuyColors.accentSoft, RoundedCornerShape(8.dp)).padding(horizontal = 10.dp, vertical = 7.dp)
            )
        }
        if (deal.status == 50) {
            Text("该商品已被平台强制下架，请联系平台客服处理。", fontSize = 11.sp, color = GroupBuyColors.accent)
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            // Locked deals lose the edit button. The stock/price button is always present, and
            // on-shelf, off-shelf and delete follow the deal's own capability flags.
            if (!deal.isLocked) {
                DealActionText("编辑", enabled = !acting, onClick = onEdit)
            }
            DealActionText("库存 / 价格", enabled = !acting, onClick = onSku)
            if (deal.canOnShelf) DealActionText("上架", enabled = !acting, onClick = onOnShelf)
            if (deal.canOffShelf) DealActionText("下架", enabled = !acting, onClick = onOffShelf)
            if (deal.canDelete) DealActionText("删除", enabled = !acting, onClick = onDelete, danger = true)
        }
    }
}

/** 列表项：编辑、库存直接打开，上下架与删除先进入确认框。 */
@Composable
private fun DealItem(deal: GroupBuyMerchantDeal, acting: Boolean, onAction: (DealAction) -> Unit) {
    // The edit and stock/price callbacks are built by helper functions from the deal itself, so
    // they never go through the confirmation dialog.
    DealCard(
        deal, acting,
        onEdit = GroupBuyMerchantDealEditAction(deal),
        onSku = GroupBuyMerchantDealSkuAction(deal),
        onOnShelf = { onAction(DealAction(deal, DealActionType.ON_SHELF)) },
        onOffShelf = { onAction(DealAction(deal, DealActionType.OFF_SHELF)) },
        onDelete = { onAction(DealAction(deal, DealActionType.DELETE)) },
    )
}

/**
 * A disabled button gets the hint colour, and its clickable modifier is left out entirely. Danger
 * only changes the colour of an enabled button.
 */
@Composable
private fun DealActionText(text: String, enabled: Boolean, danger: Boolean = false, onClick: () -> Unit) {
    Text(
        text, fontSize = 12.sp,
        color = when {
            !enabled -> GroupBuyColors.hintText
            danger -> GroupBuyColors.accent
            else -> GroupBuyColors.titleText
        },
        modifier = Modifier
            .background(GroupBuyColors.tagBg, RoundedCornerShape(14.dp))
            .then(if (enabled) Modifier.groupBuyClickable(onClick) else Modifier)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}


/**
 * A confirmation dialog whose title, hint and confirm colour depend on action.type. While loading,
 * the confirm and cancel buttons are disabled and outside taps are ignored, which keeps the dialog
 * open until the action finishes.
 */
@Composable
private fun DealActionDialog(action: DealAction, loading: Boolean, onDismiss: () -> Unit, onConfirm: () -> Unit) {
    // The when is exhaustive over DealActionType, so adding a new type fails to compile until it
    // is given a title and hint here.
    val (title, hint) = when (action.type) {
        DealActionType.ON_SHELF -> "商品上架" to "上架后顾客可在团购频道购买。"
        DealActionType.OFF_SHELF -> "商品下架" to "下架后已售出的券仍可核销，新用户不可购买。"
        DealActionType.DELETE -> "删除商品" to "仅草稿/驳回商品可删除，删除后不可恢复。"
    }
    AlertDialog(
        onDismissRequest = { if (!loading) onDismiss() },
        confirmButton = {
            TextButton(onClick = onConfirm, enabled = !loading) {
                // Delete gets the accent colour on its confirm label, and the body text leaves out
                // the quoted deal title for delete, showing only the warning hint.
                Text(
                    if (loading) "处理中…" else "确认",
                    color = if (action.type == DealActionType.DELETE) GroupBuyColors.accent else GroupBuyColors.titleText
                )
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !loading) { Text("取消") }
        },
        title = { Text(title, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) },
        text = {
            Text(
                (if (action.type == DealActionType.DELETE) "" else "「${action.deal.title}」\n") + hint,
                fontSize = 14.sp, color = GroupBuyColors.subText, lineHeight = 20.sp
            )
        }
    )
}
