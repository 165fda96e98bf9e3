/*
 * Shows the details of one group-buy refund as a Voyager screen, identified by the refund id it is
 * built with. Content gets a screen model keyed by that id and collects four state flows from it:
 * the refund, loading, error text and a working flag. From these it shows a loading indicator, an
 * error view with a reload action, or a scrolling list of cards. Depending on the refund status, a
 * pinned bottom bar offers either cancelling (after a confirmation dialog) or retrying. Both
 * actions run in a coroutine tied to the composition and are disabled while working is true.
 */
package com.telravo.app.features.groupbuy

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyCoverPlaceholder
import com.telravo.app.features.groupbuy.components.GroupBuyEmptyView
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyPriceText
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import kotlinx.coroutines.launch

/** 退款详情。卡片化 + 底栏操作 */
class GroupBuyRefundDetailScreen(
    private val refundId: String,
) : Screen {

    /**
     * Builds the whole screen on each recomposition from the model's current state, plus one local
     * flag that controls the cancel dialog.
     */
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Navigator is present in the composition, so this screen
        // must be shown inside a Voyager Navigator.
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        // The key embeds the refund id, so two detail screens for different refunds each get their
        // own model, while recomposing the same screen reuses the model it already has.
        val model = rememberScreenModel("groupbuy_refund_detail:$refundId") {
            GroupBuyRefundDetailScreenModel(refundId)
        }
        // Each collectAsState turns a model flow into Compose state, so any emission recomposes
        // the parts that read these delegated values.
        val refund by model.refund.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val error by model.errorMessage.collectAsState()
        val working by model.working.collectAsState()
        // The dialog flag lives only in this composable and not in the model, so the model never
        // knows whether the dialog is open.
        var showCancelDialog by remember { mutableStateOf(false) }

        // A Box is the root so the confirm dialog, declared after the Column, is drawn over the
        // page.
        Box(
            modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg),
        ) {
            Column(
                modifier = Modifier.fillMaxSize(),
            ) {
                // The trailing order link appears only once a loaded refund carries a non-blank
                // order id. While refund is null, orEmpty yields an empty string and the link
                // stays hidden.
                GroupBuyTopBar(
                    title = "退款详情",
                    onBack = { navigator.pop() },
                    trailing = {
                        val orderId = refund?.orderId.orEmpty()
                        if (orderId.isNotBlank()) {
                            Text(
                                text = "订单",
                                color = GroupBuyColors.subText,
                                fontSize = 13.sp,
                                modifier = Modifier
                                    .groupBuyClickable {
                                        // Pushes the order detail on top of this screen, so going
                                        // back from it returns here with the same model.
                                        navigator.push(GroupBuyOrderDetailScreen(orderId))
                                    }
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                            )
                        }
                    },
                )
                // refund is a delegated property, so Kotlin cannot smart-cast it. Copying it into
                // a local val lets the else branch use r as non-null.
                val r = refund
                // The loading and error branches apply only when no refund is held. For example,
                // with isLoading true and r already loaded, the else branch keeps showing the
                // existing data instead of a spinner.
                when {
                    isLoading && r == null -> GroupBuyLoading(Modifier.weight(1f))
                    // The reload action calls load directly, without the coroutine scope used for
                    // retry and cancel.
                    error.isNotBlank() && r == null -> GroupBuyEmptyView(
                        message = error,
                        modifier = Modifier.weight(1f),
                        actionText = "重新加载",
                        onAction = { model.load() },
                    )
                    // Covers the state with no data, no loading and no error, such as before the
                    // first load begins, by showing the loading view instead of an empty page.
                    r == null -> GroupBuyLoading(Modifier.weight(1f))
                    else -> {
                        // 状态 10 / 20 可取消申请，状态 50 可重试退款
                        val showActions = r.status == 10 || r.status == 20
                        // status is a single value, so showActions and showRetry can never both be
                        // true. At most one of the two bottom buttons is shown.
                        val showRetry = r.status == 50
                        // weight(1f) lets the list take the remaining height, so the bottom bar
                        // placed after it keeps its natural size at the bottom.
                        LazyColumn(
                            modifier = Modifier.weight(1f),
                            contentPadding = PaddingValues(10.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp),
                        ) {
                            // The first card is the status header: the status label, an optional
                            // finish time, then the refund amount aligned to the right.
                            item {
                                GroupBuyTradeCard {
                                    // The status label comes from groupBuyRefundStatusText, which
                                    // receives both the numeric code and the server text.
                                    Text(
                                        text = groupBuyRefundStatusText(r.status, r.statusText),
                                        color = GroupBuyColors.titleText,
                                        fontSize = 18.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    // The finish-time line and its spacer appear only when the
                                    // value is non-blank, so an unfinished refund shows no empty
                                    // line.
                                    if (r.finishTime.isNotBlank()) {
                                        Spacer(Modifier.height(4.dp))
                                        Text(text = "完成时间 ${r.finishTime}", color = GroupBuyColors.hintText, fontSize = 11.sp)
                                    }
                                    Spacer(Modifier.height(8.dp))
                                    Row(verticalAlignment = Alignment.Bottom) {
                                        Text(
                                            text = "退款金额",
                                            color = GroupBuyColors.subText,
                                            fontSize = 12.sp,
                                            modifier = Modifier.weight(1f),
                                        )
                                        // The amount is passed in cents, and GroupBuyPriceText
                                        // turns it into the displayed price.
                                        GroupBuyPriceText(r.refundAmountCents)
                                    }
                                }
                            }
                            item {
                                GroupBuyTradeCard {
                                    Row(verticalAlignment = Alignment.Top) {
                                        // The placeholder is drawn first and AsyncImage is layered
                                        // on top of it in the same clipped 64dp box. Wherever the
                                        // image has not drawn, the placeholder stays visible.
                                        Box(
                                            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(8.dp)),
                                        ) {
                                            GroupBuyCoverPlaceholder(
                                                Modifier.fillMaxSize(),
                                                iconSize = 22.dp,
                                            )
                                            AsyncImage(
                                                model = r.dealCover,
                                                contentDescription = null,
                                                modifier = Modifier.fillMaxSize(),
                                                contentScale = ContentScale.Crop,
                                            )
                                        }
                                        Spacer(Modifier.width(10.dp))
                                        // A blank deal title falls back to the fixed label "团购订单".
                                        // maxLines with Ellipsis caps long titles at two lines.
                                        Text(
                                            text = r.dealTitle.takeIf { it.isNotBlank() } ?: "团购订单",
                                            color = GroupBuyColors.titleText,
                                            fontSize = 14.sp,
                                            fontWeight = FontWeight.Medium,
                                            lineHeight = 19.sp,
                                            maxLines = 2,
                                            overflow = TextOverflow.Ellipsis,
                                            modifier = Modifier.weight(1f),
                                        )
                                    }
                                }
                            }
                            // The voucher card is added as a list item only when the refund lists
                            // at least one voucher.
                            if (r.vouchers.isNotEmpty()) {
                                item {
                                    GroupBuyTradeCard {
                                        Text(
                                            text = "退款券码",
                                            color = GroupBuyColors.titleText,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Medium,
                                        )
                                        Spacer(Modifier.height(6.dp))
                                        r.vouchers.forEach { voucher ->
                                            Row(
                                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                                verticalAlignment = Alignment.CenterVertically,
                                            ) {
                                                // The grouped code is preferred, and voucherNo is
                                                // shown when grouping returns blank, for example
                                                // when the voucher has an empty code.
                                                Text(
                                                    text = groupBuyGroupedCode(voucher.code)
                                                        .takeIf { it.isNotBlank() }
                                                        ?: voucher.voucherNo,
                                                    color = GroupBuyColors.titleText,
                                                    fontSize = 12.sp,
                                                    modifier = Modifier.weight(1f),
                                                )
                                                // The voucher status text comes from the voucher's
                                                // own code and text, independent of the refund
                                                // status.
                                                Text(
                                                    text = groupBuyVoucherStatusText(voucher.status, voucher.statusText),
                                                    color = GroupBuyColors.hintText,
                                                    fontSize = 11.sp,
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                            // The info card lists the refund number, the reason label, the extra
                            // note, the apply time and the finish time.
                            item {
                                GroupBuyTradeCard {
                                    Text(
                                        text = "退款信息",
                                        color = GroupBuyColors.titleText,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                    )
                                    Spacer(Modifier.height(4.dp))
                                    // The number row uses the copyable line and falls back to the
                                    // refund id when refundNo is blank.
                                    GroupBuyTradeCopyLine(
                                        label = "退款单号",
                                        value = r.refundNo.takeIf { it.isNotBlank() } ?: r.id,
                                    )
                                    // reasonCode is mapped to a readable label through
                                    // groupBuyRefundReasonLabel, not shown raw.
                                    GroupBuyTradeInfoLine(
                                        label = "退款原因",
                                        value = groupBuyRefundReasonLabel(r.reasonCode),
                                    )
                                    // These rows receive the raw strings, which may be blank.
                                    // Whether a blank row is hidden depends on
                                    // GroupBuyTradeInfoLine.
                                    GroupBuyTradeInfoLine(label = "补充说明", value = r.reasonText)
                                    GroupBuyTradeInfoLine(label = "申请时间", value = r.createTime)
                                    GroupBuyTradeInfoLine(label = "完成时间", value = r.finishTime)
                                }
                            }
                            // Trailing space so the last card does not sit flush against the
                            // bottom bar or the screen edge.
                            item { Spacer(Modifier.height(8.dp)) }
                        }
                        // The bar sits in the outer Column after the list, so it stays fixed while
                        // the cards scroll. navigationBarsPadding keeps the buttons clear of the
                        // system navigation bar.
                        if (showActions || showRetry) {
                            Column(
                                modifier = Modifier.fillMaxWidth().background(GroupBuyColors.cardBg).navigationBarsPadding()
                                    .padding(horizontal = 12.dp, vertical = 8.dp),
                            ) {
                                GroupBuyTradeDivider()
                                Spacer(Modifier.height(8.dp))
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                                ) {
                                    if (showActions) {
                                        // Cancel only opens the confirmation dialog. The request
                                        // starts from the dialog's confirm handler further down.
                                        GroupBuyTradeButton(
                                            text = "取消申请",
                                            onClick = { showCancelDialog = true },
                                            enabled = !working,
                                        )
                                    }
                                    if (showRetry) {
                                        // While working is true, the label reads "处理中…" and the
                                        // button is disabled, so repeated taps cannot start
                                        // overlapping retries.
                                        GroupBuyTradeButton(
                                            text = if (working) "处理中…" else "重试退款",
                                            onClick = { scope.launch { model.retry() } },
                                            filled = true,
                                            enabled = !working,
                                        )
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The dialog is declared outside the Column, so it can appear over any branch,
            // although only the cancel button sets the flag.
            if (showCancelDialog) {
                // On confirm, the flag is cleared before cancel is launched, so the dialog closes
                // at once rather than staying up while the request runs.
                IosConfirmDialog(
                    title = "取消退款申请",
                    message = "取消后本次退款申请将关闭，券会恢复到可用状态。确定取消吗？",
                    confirmText = "取消申请",
                    cancelText = "再想想",
                    onDismiss = { showCancelDialog = false },
                    onConfirm = {
                        showCancelDialog = false
                        scope.launch { model.cancel() }
                    },
                )
            }
        }
    }
}
