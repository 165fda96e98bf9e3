/*
 * Merchant-side screen for redeeming group-buy vouchers. The merchant scans a voucher QR code or
 * types a voucher code, the screen model looks it up into a preview, and after a confirmation
 * dialog the model performs the verification and exposes a result. All data lives in
 * GroupBuyMerchantVerifyScreenModel as state flows that Content collects; the composables here
 * only render those values and pass clicks back to model methods. While a result is present, a
 * success card replaces the input area and offers receipt printing, a reset for the next voucher
 * and, when the model allows it, a revoke request. Only the two dialog flags are held in Compose
 * state rather than in the model.
 */
package com.telravo.app.features.groupbuy.merchant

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.merchant.components.MerchantSecondaryButton
import com.telravo.app.features.qrscan.QrScanScreen
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ScanBarcode
import androidx.compose.foundation.border
import com.telravo.app.api.model.GroupBuyMerchantVerifyResult
import com.telravo.app.api.model.GroupBuyMerchantVerifyStats
import com.telravo.app.api.model.GroupBuyMerchantVoucherPreview

/**
 * Voyager screen. rememberScreenModel creates the model once for this screen entry, so its flows
 * outlive recompositions, and every visible value below is re-read from those flows whenever one
 * of them emits.
 */
class GroupBuyMerchantVerifyScreen : Screen {
    @Composable
    override fun Content() {
        val model = rememberScreenModel { GroupBuyMerchantVerifyScreenModel() }
        val code by model.code.collectAsState()
        val preview by model.preview.collectAsState()
        val querying by model.querying.collectAsState()
        val verifying by model.verifying.collectAsState()
        val verifyResult by model.result.collectAsState()
        val printing by model.printing.collectAsState()
        val stats by model.stats.collectAsState()
        val error by model.error.collectAsState()
        val notice by model.notice.collectAsState()
        val revokeReason by model.revokeReason.collectAsState()
        val expired by model.expired.collectAsState()

        // Keyed on expired, so the effect reruns each time the flag changes and pops the screen
        // only when it becomes true; a false value does nothing.
        LaunchedEffect(expired) {
            if (expired) AppNavigator.pop()
        }

        // These flags are plain remembered UI state, not model state, so model calls such as
        // reset() do not touch them; each dialog also checks its own model value (preview or
        // result) before it is shown.
        var confirmDialog by remember { mutableStateOf(false) }
        var revokeDialog by remember { mutableStateOf(false) }

        Column(
            modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The lambda passed here pops this screen; the trailing content slot is left empty.
            GroupBuyTopBar("扫码核销", { AppNavigator.pop() }) {}
            // weight(1f) gives this column all the height left under the top bar, and
            // verticalScroll then lets the cards scroll inside that height instead of pushing the
            // bar off screen.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                StatsHeader(stats)

                // A non-null result replaces the whole input area with the success card; the scan
                // and manual-entry sections come back only once the model's result flow returns to
                // null.
                if (verifyResult != null) {
                    // verifyResult is a delegated property, so Kotlin cannot smart-cast it after
                    // the null check and needs the !!. canRevoke() is called during composition,
                    // so the revoke button only reflects a new answer when a collected state
                    // change recomposes this block.
                    VerifySuccessCard(
                        result = verifyResult!!,
                        canRevoke = model.canRevoke(),
                        printing = printing,
                        onPrint = { model.printReceipt() },
                        onRevoke = { revokeDialog = true },
                        onNext = { model.reset() },
                    )
                } else {
                    // 扫一扫：扫码后按二维码内容查询
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(GroupBuyColors.accent, RoundedCornerShape(12.dp))
                            .groupBuyClickable {
                                // The scanner's callback pops the scanner first and then hands the
                                // raw QR text to the model, so the lookup result shows on this
                                // screen once it is back on top.
                                AppNavigator.push(
                                    QrScanScreen { raw ->
                                        AppNavigator.pop()
                                        model.queryByQr(raw)
                                    },
                                )
                            }
                            .padding(horizontal = 18.dp, vertical = 18.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Iconsax.Outline.ScanBarcode,
                            contentDescription = null,
                            modifier = Modifier.size(24.dp),
                            tint = Color.White,
                        )
                        Spacer(Modifier.width(12.dp))
                        Column(modifier = Modifier.weight(1f)) {
                            Text("扫一扫核销", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium)
                            Text(
                                "扫描用户团购券二维码",
                                color = Color.White.copy(alpha = 0.8f),
                                fontSize = 11.sp,
                            )
                        }
                        Text("去扫码", color = Color.White, fontSize = 13.sp)
                    }

                    // 手动输入
                    GbMerchantCard(
                        content = {
                            GbMerchantSectionTitle("手动输入券码")
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The field is fully controlled. It displays the model's code
                                // flow, and every edit goes through onCodeChange, so the text
                                // shown is whatever the model stores after each keystroke.
                                MerchantField(
                                    value = code,
                                    onValueChange = { model.onCodeChange(it) },
                                    placeholder = "请输入券码",
                                    modifier = Modifier.weight(1f),
                                    keyboardType = KeyboardType.Ascii,
                                )
                                Spacer(Modifier.width(10.dp))
                                // The query button is active only when code has non-blank text and
                                // no query is running. That one condition chooses the background,
                                // the text colour and whether a click handler is attached. For
                                // example, code "  " or querying = true gives the tag background,
                                // hint-coloured text and a bare Modifier with no click.
                                Box(
                                    modifier = Modifier
                                        .height(44.dp)
                                        .width(76.dp)
                                        .background(
                                            if (code.isNotBlank() && !querying) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                                            RoundedCornerShape(10.dp),
                                        )
                                        .then(
                                            if (code.isNotBlank() && !querying) {
                                                Modifier.groupBuyClickable { model.queryByCode() }
                                            } else {
                                                Modifier
                                            },
                                        ),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    // The label switches to the in-progress wording while
                                    // querying, which also disables the button through the
                                    // condition above.
                                    Text(
                                        if (querying) "查询中" else "查询",
                                        color = if (code.isNotBlank() && !querying) GroupBuyColors.accent else GroupBuyColors.hintText,
                                        fontSize = 13.sp,
                                    )
                                }
                            }
                        },
                    )

                    MerchantErrorLine(error)
                    // The notice line is rendered only for non-blank text, so an empty notice
                    // takes no space in the spaced column.
                    if (notice.isNotBlank()) {
                        Text(notice, color = GroupBuyColors.accent, fontSize = 13.sp)
                    }

                    // Copying the delegated preview into a local val lets the compiler smart-cast
                    // it to non-null for the block below. It also keeps the whole block on one
                    // snapshot of the value.
                    val cur = preview
                    if (cur != null) {
                        VoucherPreviewCard(cur)
                        // For an unusable voucher, the notice block shows the model's
                        // unusableReason, or a generic prompt to check status and validity when
                        // that reason is blank.
                        if (!cur.usable) {
                            MerchantNoticeBlock(
                                title = "该券暂不可核销",
                                body = cur.unusableReason.ifBlank { "请确认券状态与有效期。" },
                            )
                        }
                        // Enabled only for a usable voucher with no verification in flight.
                        // Tapping only opens the confirmation dialog, so verify() is reached only
                        // through that dialog's confirm button.
                        MerchantPrimaryButton(
                            text = "确认核销",
                            enabled = cur.usable && !verifying,
                            loading = verifying,
                            onClick = { confirmDialog = true },
                        )
                        // Dropping the current lookup is delegated entirely to model.reset().
                        MerchantSecondaryButton(text = "取消本次查询", onClick = { model.reset() })
                    }
                }
            }
        }

        // 核销确认弹窗
        if (confirmDialog && preview != null) {
            // Shown only while the flag is set and a preview exists, so clearing the preview also
            // hides an open dialog. The confirm button lowers the flag before calling verify(), so
            // the dialog closes as verification starts. The message quotes the preview's title and
            // its remainUses value as currently held.
            AlertDialog(
                onDismissRequest = { confirmDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        confirmDialog = false
                        model.verify()
                    }) { Text("确定") }
                },
                dismissButton = {
                    TextButton(onClick = { confirmDialog = false }) { Text("取消") }
                },
                title = { Text("确认核销") },
                text = {
                    Text(
                        "将核销「${preview!!.title}」1 次，剩余 ${preview!!.remainUses} 次。核销后用户会立即收到通知。",
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                    )
                },
            )
        }

        // 撤销申请弹窗（需提交原因，经审核通过后方恢复次数）
        if (revokeDialog && verifyResult != null) {
            // Gated on a present result, like the success card that opens it. The reason field is
            // bound to the model's revokeReason flow. Confirming closes the dialog and calls
            // applyRevoke() with no arguments, so the typed reason exists only in the model's
            // state.
            AlertDialog(
                onDismissRequest = { revokeDialog = false },
                confirmButton = {
                    TextButton(onClick = {
                        revokeDialog = false
                        model.applyRevoke()
                    }) { Text("确认") }
                },
                dismissButton = { TextButton(onClick = { revokeDialog = false }) { Text("取消") } },
                title = { Text("申请撤销核销") },
                text = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            "撤销核销需要提交申请，由平台审核通过后才会恢复券次数。请填写申请原因（2-255 字）。",
                            fontSize = 14.sp,
                            lineHeight = 20.sp,
                        )
                        MerchantField(
                            value = revokeReason,
                            onValueChange = { model.onRevokeReasonChange(it) },
                            placeholder = "如：重复核销 / 用户误出示",
                            keyboardType = KeyboardType.Text,
                        )
                    }
                },
            )
        }
    }
}

private const val GB_QR_PREFIX = "GB1."

/**
 * Accepts null stats and a null today entry, falling back to a count of 0 and to
 * gbMerchantCents(0L), so both columns always show a value.
 */
@Composable
private fun StatsHeader(stats: GroupBuyMerchantVerifyStats?) {
    val today = stats?.today
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Column(
            modifier = Modifier.weight(1f),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("今日核销", color = GroupBuyColors.hintText, fontSize = 11.sp)
            Text(
                "${today?.verifyCount ?: 0}",
                color = GroupBuyColors.titleText,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // The 0.5dp divider-coloured border is drawn around the whole second column, not only
        // along the edge it shares with the first.
        Column(
            modifier = Modifier
                .weight(1f)
                .border(0.5.dp, GroupBuyColors.divider),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text("今日核销金额", color = GroupBuyColors.hintText, fontSize = 11.sp)
            Text(
                gbMerchantCents(today?.verifyAmountCents ?: 0L),
                color = GroupBuyColors.titleText,
                fontSize = 19.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Read-only summary of a looked-up voucher. A blank title falls back to the generic voucher label.
 */
@Composable
private fun VoucherPreviewCard(preview: GroupBuyMerchantVoucherPreview) {
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GbMerchantSectionTitle(
                preview.title.ifBlank { "团购券" },
                modifier = Modifier.weight(1f),
            )
            // Prefers the model-supplied statusText and derives a label from the status field only
            // when that text is blank. The pill is green for a usable voucher and accent-coloured
            // otherwise.
            GbMerchantStatusPill(
                text = preview.statusText.ifBlank { gbMerchantVoucherStatusText(preview.status) },
                color = if (preview.usable) Color(0xFF16A34A) else GroupBuyColors.accent,
            )
        }
        GbMerchantInfoRow("券码", preview.voucherCode)
        GbMerchantInfoRow("面值", gbMerchantCents(preview.faceValueCents))
        // All three counts are shown as received, not computed here; for example usedUses 1,
        // totalUses 3 and remainUses 2 render as "1 / 3，剩余 2".
        GbMerchantInfoRow(
            "使用次数",
            "${preview.usedUses} / ${preview.totalUses}，剩余 ${preview.remainUses}",
        )
        GbMerchantInfoRow(
            "有效期",
            "${gbMerchantTimeText(preview.validStartTime)} 至 ${gbMerchantTimeText(preview.validEndTime)}",
        )
        // Store and order number rows appear only when the value is non-blank, so the card shrinks
        // for vouchers without them.
        if (preview.storeName.isNotBlank()) GbMerchantInfoRow("适用门店", preview.storeName)
        if (preview.orderNo.isNotBlank()) GbMerchantInfoRow("订单号", preview.orderNo)
    }
}

/**
 * Stateless card. It renders the result and reports print, next and revoke taps through callbacks,
 * leaving all state changes to the caller.
 */
@Composable
private fun VerifySuccessCard(
    result: GroupBuyMerchantVerifyResult,
    canRevoke: Boolean,
    printing: Boolean,
    onPrint: () -> Unit,
    onRevoke: () -> Unit,
    onNext: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A 52dp box with a 26dp corner radius, half its size, makes the check-mark badge a
        // circle.
        Box(
            modifier = Modifier
                .size(52.dp)
                .background(
                    Color(0xFF16A34A).copy(alpha = 0.12f),
                    RoundedCornerShape(26.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "✓",
                color = Color(0xFF16A34A),
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        Text(
            "核销成功",
            color = GroupBuyColors.titleText,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            result.title.ifBlank { "团购券" },
            color = GroupBuyColors.subText,
            fontSize = 13.sp,
        )
        // Each row shows a field of the verification result directly, with the amount in cents
        // formatted through gbMerchantCents.
        GbMerchantInfoRow("核销单号", result.verifyNo)
        GbMerchantInfoRow("核销次数", result.verifyUses.toString())
        GbMerchantInfoRow("剩余次数", result.remainUses.toString())
        GbMerchantInfoRow("核销金额", gbMerchantCents(result.verifyAmountCents))
        GbMerchantInfoRow("核销时间", gbMerchantTimeText(result.verifyTime))
        Spacer(Modifier.height(4.dp))

        // Shows a loading state while printing is true; no enabled flag is passed here.
        MerchantPrimaryButton(
            text = "打印小票",
            loading = printing,
            onClick = onPrint,
        )
        MerchantSecondaryButton(text = "继续核销", onClick = onNext)
        // The revoke entry appears only when canRevoke is true, and it only opens the revoke
        // dialog through onRevoke.
        if (canRevoke) {
            MerchantSecondaryButton(text = "申请撤销本次核销", onClick = onRevoke)
        }
    }
}
