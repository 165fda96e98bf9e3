/*
 * Shows a paged list of group-buy refund records, filtered by a status tab, and lets the user
 * open, cancel or retry a refund. The screen gets a screen model keyed by its starting tab and
 * draws everything from that model's state flows: rows, selected tab, loading flags, hasMore,
 * loaded and the error message. Scrolling calls loadMore, coming back to the screen calls
 * refreshSilently, and tab taps call selectTab. Cancel first goes through a confirmation dialog
 * held in local state. Cancel and retry then run as coroutines and show a toast only when the
 * model returns true.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.model.GroupBuyRefund
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoadMoreFooter
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.MoneySend

import kotlinx.coroutines.launch

class GroupBuyRefundListScreen(
    private val initialTab: String = ""
) : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val coroutineScope = rememberCoroutineScope()
        // The tag includes initialTab, so screens opened on different starting tabs get separate
        // screen models, while the same tag reuses the remembered one.
        val screenModel = rememberScreenModel(tag = "groupbuy_refunds:$initialTab") {
            GroupBuyRefundListScreenModel(initialTab)
        }
        val refunds by screenModel.refunds.collectAsState()
        val tab by screenModel.tab.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val isLoadingMore by screenModel.isLoadingMore.collectAsState()
        val hasMore by screenModel.hasMore.collectAsState()
        val loaded by screenModel.loaded.collectAsState()
        val errorMessage by screenModel.errorMessage.collectAsState()
        val listState = rememberLazyListState()
        // The refund waiting for cancel confirmation; while it is non-null the dialog at the end
        // of the Box is shown. It lives in composition state, not in the model.
        var pendingCancel by remember { mutableStateOf<GroupBuyRefund?>(null) }

        // Hands the list state and paging flags to the shared effect, which requests further pages
        // through screenModel.loadMore.
        GroupBuyLoadMoreEffect(
            listState = listState,
            hasMore = hasMore,
            isLoadingMore = isLoadingMore,
            onLoadMore = screenModel::loadMore
        )
        // Reloads quietly when the user comes back to this screen. Because the full-area loading
        // branch below needs an empty list, rows already on screen stay visible during this
        // refresh.
        GroupBuyRefreshOnReturn {
            screenModel.refreshSilently()
        }

        Box(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            Column(Modifier.fillMaxSize()) {
                GroupBuyTopBar(title = "退款记录", onBack = { navigator.pop() })
                GroupBuyTradeTabBar(
                    tabs = GroupBuyRefundTabs,
                    selectedKey = tab,
                    onSelect = screenModel::selectTab
                )
                // Branch order matters because loading and error only take the whole area when
                // there are no rows. For example, an error while 5 rows are shown falls through to
                // the list branch and keeps them. With no rows, no loading, no error and loaded
                // still false, the else branch shows a spinner.
                when {
                    isLoading && refunds.isEmpty() -> GroupBuyLoading(Modifier.weight(1f))
                    errorMessage.isNotBlank() && refunds.isEmpty() -> GroupBuyEmptyView(
                        message = errorMessage,
                        modifier = Modifier.weight(1f),
                        actionText = "重新加载",
                        onAction = { screenModel.loadFirstPage() }
                    )
                    refunds.isEmpty() && loaded -> GroupBuyEmptyView(
                        message = "还没有退款记录",
                        modifier = Modifier.weight(1f),
                        icon = Iconsax.Outline.MoneySend
                    )
                    refunds.isNotEmpty() -> LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(10.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // Rows are keyed by refund id so they keep their identity across refreshes
                        // and pages. LazyColumn requires these keys to be unique within the list.
                        items(refunds, key = { it.id }) { refund ->
                            RefundCard(
                                refund = refund,
                                onClick = { navigator.push(GroupBuyRefundDetailScreen(refund.id)) },
                                onCancel = { pendingCancel = refund },
                                onRetry = {
                                    coroutineScope.launch {
                                        // retry suspends and returns a Boolean; on false this
                                        // screen shows nothing.
                                        if (screenModel.retry(refund.id)) AppToast.show("已重新发起退款")
                                    }
                                }
                            )
                        }
                        // The footer is one trailing item after all rows and shows paging progress
                        // or the end of the list.
                        item {
                            GroupBuyLoadMoreFooter(
                                isLoadingMore = isLoadingMore,
                                hasMore = hasMore,
                                isEmpty = refunds.isEmpty()
                            )
                        }
                    }
                    else -> GroupBuyLoading(Modifier.weight(1f))
                }
            }
            // Drawn after the Column inside the Box, so the dialog sits above the page.
            pendingCancel?.let { refund ->
                IosConfirmDialog(
                    title = "取消退款申请",
                    message = "取消后本次退款申请将关闭，券会恢复到可用状态。确定取消吗？",
                    confirmText = "取消申请",
                    cancelText = "再想想",
                    onConfirm = {
                        pendingCancel = null
                        coroutineScope.launch {
                            // pendingCancel was cleared just before launching, so the dialog
                            // closes at once while cancel runs; the toast appears only when it
                            // returns true.
                            if (screenModel.cancel(refund.id)) AppToast.show("退款申请已取消")
                        }
                    },
                    onDismiss = { pendingCancel = null }
                )
            }
        }
    }
}

/** 退款记录页顶部 Tab，key 为退款状态（空串表示全部）。 */
internal val GroupBuyRefundTabs = listOf(
    GroupBuyTradeTab("", "全部"),
    GroupBuyTradeTab("20", "审核中"),
    GroupBuyTradeTab("30", "退款中"),
    GroupBuyTradeTab("40", "退款成功"),
    GroupBuyTradeTab("50", "退款失败"),
)

/** 退款记录卡片：套餐、状态、金额；审核前可取消，失败可重试。 */
@Composable
private fun RefundCard(
    refund: GroupBuyRefund,
    onClick: () -> Unit,
    onCancel: () -> Unit,
    onRetry: () -> Unit,
) {
    GroupBuyTradeCard(Modifier.groupBuyClickable(onClick)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A blank deal title falls back to a default label, kept to one ellipsized line.
            Text(
                refund.dealTitle.ifBlank { "团购套餐" },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The label is built from the numeric status and the statusText that comes with the
            // refund.
            Text(groupBuyRefundStatusText(refund.status, refund.statusText), color = GroupBuyColors.accent, fontSize = 12.sp)
        }
        Spacer(Modifier.height(8.dp))
        // The amount is stored in cents and formatted by groupBuyPrice.
        GroupBuyTradeInfoLine("退款金额", groupBuyPrice(refund.refundAmountCents))
        if (refund.createTime.isNotBlank()) GroupBuyTradeInfoLine("申请时间", refund.createTime)
        // Cancel is offered for statuses 10 and 20, where 20 is the key of the under-review tab.
        // Status 50, the failed tab's key, gets retry instead. Any other status, such as 30 or 40,
        // gets no action row.
        val canCancel = refund.status == 10 || refund.status == 20
        if (canCancel || refund.status == 50) {
            Spacer(Modifier.height(10.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                if (canCancel) GroupBuyTradeButton("取消申请", onClick = onCancel)
                // Since 10/20 and 50 never overlap, at most one button shows, and this spacer only
                // adds a gap before the retry button.
                if (refund.status == 50) {
                    Spacer(Modifier.width(8.dp))
                    GroupBuyTradeButton("重新申请", onClick = onRetry, filled = true)
                }
            }
        }
    }
}
