package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.model.GroupBuyMerchantStore
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions

/**
 * 商家端团购 · 店铺管理页：门店列表、营业状态切换、分页加载与删除确认。
 */
class GroupBuyMerchantStoresScreen : Screen {
    @Composable
    override fun Content() {
        // The model is tied to this screen through the navigator, so it survives recomposition.
        // Its state stays while the screen sits lower in the stack.
        val model = rememberScreenModel { GroupBuyMerchantStoresScreenModel() }
        val stores by model.stores.collectAsState()
        val total by model.total.collectAsState()
        val loading by model.loading.collectAsState()
        val loadingMore by model.loadingMore.collectAsState()
        val hasMore by model.hasMore.collectAsState()
        val error by model.error.collectAsState()
        val expired by model.expired.collectAsState()
        val acting by model.acting.collectAsState()

        // 删除确认弹窗的待删店铺（null=未弹）。
        var pendingDelete by remember { mutableStateOf<GroupBuyMerchantStore?>(null) }

        // Use replace rather than push, so that once the session expires, Back cannot return to
        // this screen.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen())
        }
        val isTop = LocalIsTopScreen.current
        // This runs on first composition and again whenever the screen comes back to the top, so
        // edits or switches made on pushed screens show up here. It does nothing while another
        // screen covers this one.
        LaunchedEffect(isTop) { if (isTop) model.refresh() }
        val listState = rememberLazyListState()
        MiniProgramMenuActions(
            MiniProgramMenuAction(
                title = "刷新",
                onClick = { model.refresh() },
            ),
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg),
        ) {
            GroupBuyTopBar(
                title = "店铺管理",
                onBack = { AppNavigator.pop() },
            )

            // The full-page spinner appears only when there is nothing to show yet. A refresh over
            // an existing list keeps the list on screen.
            if (loading && stores.isEmpty()) {
                GroupBuyLoading(modifier = Modifier.weight(1f))
            } else if (stores.isEmpty()) {
                Box(Modifier.weight(1f)) {
                    GroupBuyEmptyView(
                        title = error.ifBlank { "还没有门店" },
                        ctaLabel = "去切换店铺",
                        onCta = { AppNavigator.push(GroupBuyMerchantStoreSwitchScreen()) },
                    )
                }
            } else {
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    state = listState,
                    contentPadding = PaddingValues(14.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The header row comes first and shows the server total, not stores.size. The
                    // total can be larger while pages remain unloaded.
                    item {
                        Text(
                            text = "共 $total 家门店 · 审核通过后才能营业 / 绑定套餐",
                            color = GroupBuyColors.hintText,
                            fontSize = 11.sp,
                        )
                    }
                    // Compose requires list keys to be unique, so store ids must not repeat across
                    // loaded pages. Keying by id keeps each card's state attached to its store
                    // after a refresh or loadMore.
                    items(stores, key = { it.id }) { store ->
                        StoreCard(
                            store = store,
                            acting = acting,
                            onOpen = { AppNavigator.push(GroupBuyMerchantStoreEditScreen(store.id)) },
                            onToggleBusiness = { model.toggleBusinessStatus(store) },
                            onDelete = { pendingDelete = store },
                        )
                    }
                    item {
                        // 列表末分页：hasMore → "加载更多"手动按钮；已加载完给淡灰"没有更多了"。
                        if (hasMore) {
                            Box(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(
                                    text = if (loadingMore) "加载中…" else "加载更多",
                                    modifier = Modifier
                                        .background(GroupBuyColors.tagBg, RoundedCornerShape(14.dp))
                                        .groupBuyClickable { if (!loadingMore) model.loadMore() }
                                        .padding(horizontal = 16.dp, vertical = 7.dp),
                                    color = GroupBuyColors.subText,
                                    fontSize = 12.sp,
                                )
                            }
                        } else {
                            Box(
                                modifier = Modifier.fillMaxWidth().height(36.dp),
                                contentAlignment = Alignment.Center,
                            ) {
                                Text(text = "没有更多了", color = GroupBuyColors.hintText, fontSize = 11.sp)
                            }
                        }
                    }
                }
            }

            // This appears only when the list has items. With an empty list the error is already
            // shown in the empty view, so it is not repeated here.
            if (error.isNotBlank() && stores.isNotEmpty()) {
                MerchantErrorLine(
                    text = error,
                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                )
            }
        }

        // 删除确认弹窗：处理中按钮 disabled 且不可点外取消。
        pendingDelete?.let { target ->
            AlertDialog(
                onDismissRequest = { if (!acting) pendingDelete = null },
                title = { Text("删除这家门店？") },
                text = {
                    Text(
                        text = "确定删除「${target.name.ifBlank { "未命名门店" }}」吗？删除后不可恢复。\n" +
                            "门店还有未核销团购券或未结算订单时，服务端会拒绝删除。",
                        color = GroupBuyColors.subText,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                },
                confirmButton = {
                    // confirm 传执行结束后关弹窗的回调。
                    TextButton(
                        enabled = !acting,
                        onClick = { model.deleteStore(target) { pendingDelete = null } },
                    ) {
                        // The same acting flag drives this label and the enabled state of both
                        // buttons. A delete cannot be sent twice, and the dialog cannot be
                        // cancelled while a delete is running.
                        Text(
                            text = if (acting) "处理中…" else "删除",
                            color = GroupBuyColors.accent,
                        )
                    }
                },
                dismissButton = {
                    TextButton(
                        enabled = !acting,
                        onClick = { pendingDelete = null },
                    ) { Text("取消") }
                },
            )
        }
    }
}
