/*
 * The merchant withdrawal screen reads all of its state from MerchantWithdrawScreenModel as flows
 * and sends edits back through the model's setters. The only local UI state is whether the amount
 * keypad is showing. Content shows a spinner, a retry state or the form, depending on whether an
 * overview has loaded. It also watches for session expiry and layers the confirm dialog and the
 * success dialog over the page. The flow is: keypad confirm calls openConfirmDialog, the dialog's
 * confirm calls submit, and a non-null result then shows the success dialog until consumeResult
 * clears it.
 */
package com.telravo.app.features.merchant.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.InputConfirmDialog
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.merchant.MerchantAuthScreen
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopEmptyState
import com.telravo.app.features.shop.components.ShopLoading
import com.telravo.app.features.shop.components.ShopTopBar
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.ui.AmountCaret
import com.telravo.app.core.ui.AmountKeypad
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.components.clickableNoRipple
import com.telravo.app.features.shop.components.shopCardShape
import com.telravo.app.features.shop.shopYuan

/**
 * 商家端提现页
 * 提现申请表单 + 二次确认 + 提交结果
 */
class MerchantWithdrawScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model instance for this screen across recompositions, so
        // every collectAsState below observes the same flows.
        val model = rememberScreenModel { MerchantWithdrawScreenModel() }
        val overview by model.overview.collectAsState()
        val loading by model.loading.collectAsState()
        val loadError by model.loadError.collectAsState()
        val sessionExpired by model.sessionExpired.collectAsState()
        val amountYuan by model.amountYuan.collectAsState()
        val amountCents by model.amountCents.collectAsState()
        val accountType by model.accountType.collectAsState()
        val accountName by model.accountName.collectAsState()
        val accountNo by model.accountNo.collectAsState()
        val bankName by model.bankName.collectAsState()
        val canSubmit by model.canSubmit.collectAsState()
        val blockReason by model.blockReason.collectAsState()
        val busy by model.busy.collectAsState()
        val submitError by model.submitError.collectAsState()
        val confirmDialog by model.confirmDialog.collectAsState()
        val result by model.result.collectAsState()

        // Despite its name, this flag only decides whether the amount keypad is showing: it is
        // passed down as showKeypad and flipped through onShowKeypad. It starts true, so the
        // keypad is already open when the form first appears.
        var formEnabled by remember { mutableStateOf(true) }

        // Keyed on sessionExpired, so the effect reruns only when the flag changes. A toast plus
        // navigation to MerchantAuthScreen happens once each time it turns true, not on every
        // recomposition.
        LaunchedEffect(sessionExpired) {
            if (sessionExpired) {
                AppToast.show("商家端登录已过期，请重新验证")
                AppNavigator.replace(MerchantAuthScreen())
            }
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(ShopColors.pageBg),
        ) {
            ShopTopBar(title = "提现", onBack = { AppNavigator.pop() })
            // Branch order matters: once an overview exists the form wins, so a later reload or
            // error never hides it. The spinner and retry state only appear while no overview has
            // arrived. The final fallback covers no overview, not loading and a blank error.
            when {
                overview == null && loading -> ShopLoading()
                overview == null && loadError.isNotBlank() -> ShopEmptyState(
                    text = loadError,
                    actionText = "重试",
                    onAction = { model.refresh() },
                )
                // The enclosing ColumnScope is handed over so WithdrawForm can use weight(1f) to
                // share the column's height with the top bar.
                overview != null -> WithdrawForm(
                    scope = this,
                    model = model,
                    showKeypad = formEnabled,
                    onShowKeypad = { formEnabled = it },
                    blockReason = blockReason,
                    canSubmit = canSubmit,
                    accountType = accountType,
                    accountName = accountName,
                    accountNo = accountNo,
                    bankName = bankName,
                    amountYuan = amountYuan,
                    amountCents = amountCents,
                )
                else -> ShopEmptyState(text = "钱包信息加载失败")
            }
        }

        // 二次确认弹框
        if (confirmDialog) {
            // With an empty field list the dialog acts as a plain message with a confirm button.
            // It also shows the model's busy flag and submitError, so a failed submit stays inside
            // the dialog. The amount line is rebuilt from amountCents, not the raw typed text.
            InputConfirmDialog(
                title = "确认提现",
                fields = emptyList(),
                onFieldChange = { _, _ -> },
                onConfirm = model::submit,
                onDismiss = model::dismissConfirmDialog,
                message = "提现 ¥${centsToYuan(amountCents)}\n" +
                    "收款账户：${merchantWithdrawAccountText(accountType, accountName, accountNo, bankName)}\n" +
                    "提交后金额将从可提现余额中冻结，平台审核通过后打款；审核驳回则退回余额。",
                error = submitError,
                confirmText = "确认提现",
                busy = busy,
            )
        }

        // 提交成功结果
        result?.let { r ->
            IosConfirmDialog(
                title = "提现申请已提交",
                message = buildString {
                    // The server message comes first, then the withdrawal number only when it is
                    // non-blank, then a pointer to the record list. Both buttons call
                    // consumeResult, so any way of closing the dialog clears the result.
                    append(r.message)
                    if (r.withdrawNo.isNotBlank()) append("\n单号：${r.withdrawNo}")
                    append("\n可在「提现记录」里查看进度。")
                },
                confirmText = "完成",
                dismissText = null,
                onConfirm = model::consumeResult,
                onDismiss = model::consumeResult,
            )
        }
    }
}

/**
 * Builds the scrollable form that fills the space above the top bar, with the amount keypad
 * sliding in under it. Form values arrive as parameters, but the overview is read straight from
 * the model.
 */
@Composable
internal fun WithdrawForm(
    scope: ColumnScope, model: MerchantWithdrawScreenModel, showKeypad: Boolean,
    onShowKeypad: (Boolean) -> Unit, blockReason: String, canSubmit: Boolean,
    accountType: String, accountName: String, accountNo: String, bankName: String,
    amountYuan: String, amountCents: Long,
) {
    // Collected again here rather than passed in, so balance, minimum and debt flag track the
    // model flow. The 0 fallbacks below only matter if the overview turns null while the form is
    // shown.
    val ov by model.overview.collectAsState()
    with(scope) {
        // weight(1f) leaves room for the keypad below, and imePadding lifts the text fields above
        // the soft keyboard. The indication-less click uses its own interaction source, so taps
        // show no ripple.
        Column(
            // Tapping the form area dismisses the keypad.
            Modifier.fillMaxWidth().weight(1f).imePadding()
                .verticalScroll(rememberScrollState())
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = { onShowKeypad(false) })
                .padding(horizontal = 12.dp, vertical = 0.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(12.dp))
            ShopTradeCard {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(
                        Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text("可提现余额", color = ShopColors.hintText, fontSize = 12.sp)
                        Spacer(Modifier.height(2.dp))
                        // The balance is kept in cents and formatted by shopYuan; with no overview
                        // it reads as zero.
                        Text("¥${shopYuan(ov?.withdrawableCents ?: 0L)}", color = ShopColors.titleText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
                    // Pushed rather than replaced, so going back from the record list returns to
                    // this form.
                    Text(
                        "提现记录 ›",
                        modifier = Modifier
                            .clickableNoRipple { AppNavigator.push(MerchantWithdrawListScreen()) }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        color = ShopColors.accent, fontSize = 13.sp,
                    )
                }
                Spacer(Modifier.height(4.dp))
                Text(
                    "单笔最低 ${ov?.withdrawMinYuan ?: 0} 元；提交后进入平台审核，审核通过才打款。",
                    color = ShopColors.hintText,
                    fontSize = 11.sp,
                )
            }
            // The debt notice appears only when the overview reports hasDebt.
            ov?.let { o ->
                if (o.hasDebt) {
                    Spacer(Modifier.height(10.dp))
                    MerchantNoticeBlock("存在未结清欠款", "后续结算金额会优先抵扣欠款，抵扣完之前无法提现。")
                }
            }
            // A blank in-progress number means no withdrawal is pending, so the notice is skipped.
            model.inProgressNo.collectAsState().value.takeIf { it.isNotBlank() }?.let { no ->
                Spacer(Modifier.height(10.dp))
                MerchantNoticeBlock("已有一笔提现处理中", "单号 $no。同时只允许一笔在途提现，等它处理完再发起新的。")
            }
            Spacer(Modifier.height(16.dp))
            SectionLabel("提现金额（元）")
            Spacer(Modifier.height(8.dp))
            // The amount has no text field: tapping the box only opens the keypad, and the keypad
            // is the only way to type an amount.
            WithdrawAmountBox(amountYuan, showKeypad) { onShowKeypad(true) }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank blockReason shows the neutral hint in hint colour. Any reason replaces
                // it in accent colour, including progress messages.
                Text(
                    text = blockReason.ifBlank { "填好后点下方「确定」提交" },
                    modifier = Modifier.weight(1f),
                    color = if (blockReason.isBlank()) ShopColors.hintText else ShopColors.accent,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
                // Tapping "全部提现" does nothing when the balance is zero or negative, and the label
                // greys out to match.
                val withdrawable = ov?.withdrawableCents ?: 0L
                Text(
                    text = "全部提现",
                    modifier = Modifier
                        .clickableNoRipple {
                            // Fills the amount with the whole withdrawable balance converted from
                            // cents and reopens the keypad, so the user can confirm straight away.
                            if (withdrawable > 0) {
                                model.setAmountYuan(centsToYuan(withdrawable))
                                onShowKeypad(true)
                            }
                        }
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    color = if (withdrawable > 0) ShopColors.accent else ShopColors.hintText,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(16.dp))
            SectionLabel("收款方式")
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // The account type is the string "bank" or "alipay". Any value other than "bank"
                // labels the account field as an Alipay account and hides the bank row.
                AccountTypeChip("银行卡", accountType == "bank") { model.setAccountType("bank") }
                Spacer(Modifier.width(10.dp))
                AccountTypeChip("支付宝", accountType == "alipay") { model.setAccountType("alipay") }
            }
            Spacer(Modifier.height(12.dp))
            ShopTradeCard {
                MerchantFormRow("收款人") {
                    MerchantField(accountName, { model.setAccountName(it) }, "须与账户实名一致")
                }
                MerchantFormRow(if (accountType == "bank") "银行卡号" else "支付宝账号") {
                    MerchantField(accountNo, { model.setAccountNo(it) }, "请输入收款账号", keyboardType = KeyboardType.Text)
                }
                // The bank-name row exists only for bank cards; switching to Alipay hides it but
                // does not clear bankName here.
                if (accountType == "bank") {
                    MerchantFormRow("开户银行") {
                        MerchantField(bankName, { model.setBankName(it) }, "如：招商银行深圳分行")
                    }
                }
            }
            // Progress messages (starting with "正在") are not shown as errors.
            MerchantErrorLine(
                text = blockReason.takeIf { amountCents > 0 && it.isNotBlank() && !it.startsWith("正在") }.orEmpty(),
                modifier = Modifier.padding(start = 4.dp, top = 6.dp),
            )
            // Bottom spacing keeps the last field clear of the scroll end.
            Spacer(Modifier.height(24.dp))
        }
        // The offset lambdas use the keypad's own height, so it slides fully in from below and
        // fully out again.
        AnimatedVisibility(
            visible = showKeypad,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it }),
        ) {
            // Confirm is enabled exactly when the model's canSubmit is true, and it opens the
            // confirm dialog rather than submitting. maxIntegerDigits = 8 caps the yuan part at
            // eight digits.
            AmountKeypad(
                value = amountYuan,
                onValueChange = { model.setAmountYuan(it) },
                onConfirm = { model.openConfirmDialog() },
                confirmEnabled = canSubmit,
                maxIntegerDigits = 8,
            )
        }
    }
}

@Composable
private fun SectionLabel(text: String) {
    Text(text, modifier = Modifier.padding(start = 4.dp), color = ShopColors.titleText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}

@Composable
private fun AccountTypeChip(text: String, selected: Boolean, onClick: () -> Unit) {
    // A corner radius of 19.dp on a 38.dp-high box is half the height, giving a pill shape. The
    // selected chip gets the soft accent background.
    Box(
        modifier = Modifier
            .height(38.dp)
            .background(if (selected) ShopColors.accentSoft else ShopColors.cardBg, RoundedCornerShape(19.dp))
            .clickableNoRipple(onClick)
            .padding(horizontal = 22.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = if (selected) ShopColors.accent else ShopColors.subText, fontSize = 14.sp, fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal)
    }
}

/**
 * An empty value shows a "0.00" placeholder in hint colour. The caret is visible only while the
 * keypad is open, since callers pass showKeypad as isActive.
 */
@Composable
private fun WithdrawAmountBox(value: String, isActive: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(ShopColors.cardBg, shopCardShape)
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClick)
            .padding(horizontal = 16.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.height(52.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("¥", color = if (value.isEmpty()) ShopColors.hintText else ShopColors.titleText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(6.dp))
            Text(value.ifEmpty { "0.00" }, color = if (value.isEmpty()) ShopColors.hintText else ShopColors.titleText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            AmountCaret(visible = isActive, height = 20.dp, color = ShopColors.accent)
        }
    }
}

/**
 * The output is the type label, the bank if non-blank (even for Alipay), the name and the number,
 * with "—" standing in for blanks. For example, type "bank" with all fields blank gives "银行卡 — —".
 */
internal fun merchantWithdrawAccountText(type: String, name: String, no: String, bank: String): String {
    val sb = StringBuilder()
    sb.append(if (type == "bank") "银行卡 " else "支付宝 ")
    if (bank.isNotBlank()) sb.append("$bank ")
    sb.append(if (name.isBlank()) "—" else name).append(" ")
    sb.append(if (no.isNotBlank()) no else "—")
    return sb.toString()
}
