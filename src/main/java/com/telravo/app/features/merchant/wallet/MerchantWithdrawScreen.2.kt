package com.telravo.app.features.merchant.wallet

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AmountCaret
import com.telravo.app.core.ui.AmountKeypad
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.clickableNoRipple
import com.telravo.app.features.shop.components.shopCardShape
import com.telravo.app.features.shop.shopYuan

/**
 * The form only shows state that is passed in. Every edit is written back to the model, and the
 * new values then arrive again through these parameters.
 */
@Composable
internal fun WithdrawForm(
    scope: ColumnScope, model: MerchantWithdrawScreenModel, showKeypad: Boolean,
    onShowKeypad: (Boolean) -> Unit, blockReason: String, canSubmit: Boolean,
    accountType: String, accountName: String, accountNo: String, bankName: String,
    amountYuan: String, amountCents: Long,
) {
    val ov by model.overview.collectAsState()
    // Modifier.weight on the form column is a ColumnScope extension, so the caller's scope is
    // needed; the form takes the height left over by the keypad below it instead of being covered
    // by it.
    with(scope) {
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
                        // Until the overview loads, the balance is shown as shopYuan(0).
                        Text("¥${shopYuan(ov?.withdrawableCents ?: 0L)}", color = ShopColors.titleText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                    }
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
            // The debt notice appears only after the overview has loaded and reports debt.
            ov?.let { o ->
                if (o.hasDebt) {
                    Spacer(Modifier.height(10.dp))
                    MerchantNoticeBlock("存在未结清欠款", "后续结算金额会优先抵扣欠款，抵扣完之前无法提现。")
                }
            }
            // A blank number means no withdrawal is in progress, and then no notice is shown.
            model.inProgressNo.collectAsState().value.takeIf { it.isNotBlank() }?.let { no ->
                Spacer(Modifier.height(10.dp))
                MerchantNoticeBlock("已有一笔提现处理中", "单号 $no。同时只允许一笔在途提现，等它处理完再发起新的。")
            }
            Spacer(Modifier.height(16.dp))
            SectionLabel("提现金额（元）")
            Spacer(Modifier.height(8.dp))
            // The box has its own clickable, so a tap on it opens the keypad and does not reach
            // the form's tap-to-dismiss handler.
            WithdrawAmountBox(amountYuan, showKeypad) { onShowKeypad(true) }
            Spacer(Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A blank block reason shows a neutral hint in hint colour. Any reason is shown in
                // the accent colour.
                Text(
                    text = blockReason.ifBlank { "填好后点下方「确定」提交" },
                    modifier = Modifier.weight(1f),
                    color = if (blockReason.isBlank()) ShopColors.hintText else ShopColors.accent,
                    fontSize = 12.sp,
                    lineHeight = 17.sp,
                )
                val withdrawable = ov?.withdrawableCents ?: 0L
                Text(
                    text = "全部提现",
                    modifier = Modifier
                        .clickableNoRipple {
                            // With no overview yet, withdrawable is 0, so this link stays grey and
                            // does nothing. Otherwise it fills in the whole balance and opens the
                            // keypad so the user can review and confirm.
                            if (withdrawable > 0) {
                                model.amountYuan = centsToYuan(withdrawable)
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
                AccountTypeChip("银行卡", accountType == "bank") { model.accountType = "bank" }
                Spacer(Modifier.width(10.dp))
                AccountTypeChip("支付宝", accountType == "alipay") { model.accountType = "alipay" }
            }
            Spacer(Modifier.height(12.dp))
            ShopTradeCard {
                MerchantFormRow("收款人") {
                    MerchantField(accountName, { model.accountName = it }, "须与账户实名一致")
                }
                // Any account type other than "bank" gets the Alipay label.
                MerchantFormRow(if (accountType == "bank") "银行卡号" else "支付宝账号") {
                    MerchantField(accountNo, { model.accountNo = it }, "请输入收款账号", keyboardType = KeyboardType.Text)
                }
                // The bank-name row exists only for bank cards. Switching to Alipay hides the
                // field but leaves model.bankName as it is.
                if (accountType == "bank") {
                    MerchantFormRow("开户银行") {
                        MerchantField(bankName, { model.bankName = it }, "如：招商银行深圳分行")
                    }
                }
            }
            // Progress messages (starting with "正在") are not shown as errors.
            MerchantErrorLine(
                error = blockReason.takeIf { amountCents > 0 && it.isNotBlank() && !it.startsWith("正在") }.orEmpty(),
                modifier = Modifier.padding(start = 4.dp, top = 6.dp),
            )
            Spacer(Modifier.height(24.dp))
        }
        // The keypad sits outside the scrolling column. Its offsets equal its full height, so it
        // slides in from fully below and leaves to fully below.
        AnimatedVisibility(
            visible = showKeypad,
            enter = slideInVertically(initialOffsetY = { it }),
            exit = slideOutVertically(targetOffsetY = { it }),
        ) {
            // Confirm only opens the confirmation dialog and is enabled only while canSubmit is
            // true. maxIntegerDigits = 8 caps the yuan part at 99999999.
            AmountKeypad(
                amountText = amountYuan,
                onAmountChange = { model.amountYuan = it },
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
            // An empty amount shows "0.00" as a greyed placeholder, and the "¥" next to it is
            // greyed too.
            Text(value.ifEmpty { "0.00" }, color = if (value.isEmpty()) ShopColors.hintText else ShopColors.titleText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            AmountCaret(isActive = isActive, height = 20.dp, color = ShopColors.accent)
        }
    }
}

/**
 * Builds a one-line summary as "type [bank] name number", with "—" for a blank name or number. For
 * example, ("bank", "张三", "6222", "招商银行") gives "银行卡 招商银行 张三 6222", and ("alipay", "", "", "")
 * gives "支付宝 — —". Any type other than "bank" is labelled Alipay.
 */
internal fun merchantWithdrawAccountText(type: String, name: String, no: String, bank: String): String {
    val sb = StringBuilder()
    sb.append(if (type == "bank") "银行卡 " else "支付宝 ")
    // The trailing space separates the bank from the name. Nothing is added when the bank is
    // blank.
    if (bank.isNotBlank()) sb.append("$bank ")
    sb.append(if (name.isBlank()) "—" else name).append(" ")
    sb.append(if (no.isNotBlank()) no else "—")
    return sb.toString()
}
