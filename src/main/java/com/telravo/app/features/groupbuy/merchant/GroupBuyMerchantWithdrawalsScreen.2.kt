package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.GroupBuyMerchantWalletInfo
import com.telravo.app.api.model.GroupBuyMerchantWithdraw
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import kotlin.math.roundToLong

@Composable
internal fun WithdrawRecordCard(withdraw: GroupBuyMerchantWithdraw) {
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = withdraw.withdrawNo.ifBlank { "-" },
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.width(8.dp))
            GbMerchantStatusPill(
                text = gbWithdrawStatusText(withdraw),
                color = gbWithdrawStatusColor(withdraw.status),
            )
        }
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                text = "申请金额",
                color = GroupBuyColors.subText,
                fontSize = 12.sp,
                modifier = Modifier.padding(bottom = 2.dp),
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = gbMerchantCents(withdraw.amountCents),
                color = GroupBuyColors.accent,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.weight(1f))
            Text(
                text = "申请时间 ${gbMerchantTimeText(withdraw.createTime)}",
                color = GroupBuyColors.hintText,
                fontSize = 11.sp,
                modifier = Modifier.padding(bottom = 3.dp),
            )
        }
        GbMerchantDivider()
        GbMerchantInfoRow("手续费", gbMerchantCents(withdraw.feeCents))
        GbMerchantInfoRow("实际到账", gbMerchantCents(withdraw.actualAmountCents))
        GbMerchantInfoRow("收款账户", gbWithdrawAccountLine(withdraw))
        // Failed (50) or rejected (60) withdrawals show the reason and remark
        if (withdraw.status == 50 || withdraw.status == 60) {
            // The reason and the remark are each shown only when non-blank, so a failed record may
            // show neither.
            if (withdraw.failReason.isNotBlank()) {
                Text(
                    text = "失败原因：${withdraw.failReason}",
                    color = GroupBuyColors.accent,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(
                            color = GroupBuyColors.accentSoft,
                            shape = RoundedCornerShape(8.dp),
                        )
                        .padding(horizontal = 10.dp, vertical = 7.dp),
                )
            }
            if (withdraw.remark.isNotBlank()) {
                Text(
                    text = "备注：${withdraw.remark}",
                    color = GroupBuyColors.subText,
                    fontSize = 11.sp,
                    lineHeight = 17.sp,
                )
            }
        }
    }
}

@Composable
internal fun WalletSubAmount(label: String, cents: Long?) {
    androidx.compose.foundation.layout.Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Text(
            text = label,
            color = GroupBuyColors.hintText,
            fontSize = 11.sp,
        )
        // A null amount shows "-" so that unknown is not shown as zero.
        Text(
            text = if (cents != null) gbMerchantCents(cents) else "-",
            color = GroupBuyColors.titleText,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

@Composable
internal fun GbWithdrawChip(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
) {
    val textColor = if (selected) GroupBuyColors.accent else GroupBuyColors.subText
    val bgColor = if (selected) GroupBuyColors.accentSoft else GroupBuyColors.tagBg
    Text(
        text = text,
        color = textColor,
        fontSize = 13.sp,
        modifier = Modifier
            .background(bgColor, RoundedCornerShape(14.dp))
            .groupBuyClickable(onClick)
            .padding(horizontal = 14.dp, vertical = 7.dp),
    )
}

@Composable
private fun GbWithdrawField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    hint: String,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    Text(
        text = label,
        color = GroupBuyColors.subText,
        fontSize = 12.sp,
    )
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .registerImeTapRegion(),
        textStyle = TextStyle(
            color = GroupBuyColors.titleText,
            fontSize = 14.sp,
        ),
        singleLine = true,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        cursorBrush = SolidColor(GroupBuyColors.accent),
        decorationBox = { inner ->
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        color = GroupBuyColors.tagBg,
                        shape = RoundedCornerShape(10.dp),
                    )
                    .padding(horizontal = 12.dp, vertical = 11.dp),
            ) {
                // The hint is drawn only while the field is empty, and before inner() so the
                // cursor draws over it.
                if (value.isEmpty()) {
                    Text(
                        text = hint,
                        color = GroupBuyColors.hintText,
                        fontSize = 14.sp,
                    )
                }
                inner()
            }
        },
    )
}

/**
 * Parses yuan text into cents. Blank or unparseable text, NaN, infinity, zero and negatives all
 * give 0, which gbWithdrawValidate reports as a missing amount. For example, " 12.5 " gives 1250.
 */
internal fun gbWithdrawAmountCents(text: String): Long {
    val amount = text.trim().toDoubleOrNull() ?: return 0L
    if (!amount.isFinite() || amount <= 0.0) return 0L
    // Rounds to the nearest cent instead of truncating, because the double product can fall just
    // short. For example, 0.29 * 100.0 is 28.999999999999996, which rounds to 29.
    return (amount * 100.0).roundToLong()
}

// bp is the fee rate in basis points (1/100 of a percent)
internal fun gbWithdrawFeeRateText(bp: Int): String {
    // A rate of zero or below is shown as no fee.
    if (bp <= 0) return "免手续费"
    val integer = bp / 100
    val fraction = bp % 100
    return when {
        fraction == 0 -> "$integer%"
        // One trailing zero is dropped, so 150 gives "1.5%". The next branch pads to two digits,
        // so 5 gives "0.05%" rather than "0.5%", and 125 gives "1.25%".
        fraction % 10 == 0 -> "$integer.${fraction / 10}%"
        else -> "$integer.${fraction.toString().padStart(2, '0')}%"
    }
}

/**
 * A limit of zero or less means no bound on that side. For example, (1000, 0) shows only the
 * minimum, and (0, 0) gives "不限".
 */
internal fun gbWithdrawLimitText(minCents: Long, maxCents: Long): String {
    val parts = buildList {
        if (minCents > 0L) add("最低 ${gbMerchantCents(minCents)}")
        if (maxCents > 0L) add("最高 ${gbMerchantCents(maxCents)}")
    }
    return if (parts.isEmpty()) "不限" else parts.joinToString(separator = " / ")
}

/**
 * The bank name and branch form one space-joined segment, which is then joined with the account
 * name and number by " · ". Blank pieces are skipped. A null info, a null account or all-blank
 * fields give the no-account text.
 */
internal fun gbWithdrawSettlementText(info: GroupBuyMerchantWalletInfo?): String {
    val account = info?.settlementAccount ?: return GB_WITHDRAW_NO_ACCOUNT
    return listOf(
        account.bankName,
        account.branch,
    ).filter { it.isNotBlank() }.joinToString(separator = " ")
        .let { bankLine ->
            listOf(
                bankLine,
                account.accountName,
                account.accountNo,
            ).filter { it.isNotBlank() }.joinToString(separator = " · ")
        }.ifBlank { GB_WITHDRAW_NO_ACCOUNT }
}

private fun gbWithdrawStatusText(item: GroupBuyMerchantWithdraw): String {
    // A non-blank statusText from the record wins. The local table is used only when it is blank.
    return item.statusText.ifBlank {
        when (item.status) {
            10 -> "已申请"
            20 -> "审核通过"
            30 -> "打款中"
            40 -> "提现成功"
            50 -> "提现失败"
            60 -> "已拒绝"
            else -> "未知状态"
        }
    }
}

private fun gbWithdrawStatusColor(status: Int): Color {
    return when (status) {
        // Codes 10, 20 and 30 are in-progress states and share one colour.
        10, 20, 30 -> GroupBuyColors.star
        40 -> Color(0xFF16A34A)
        50, 60 -> GroupBuyColors.accent
        else -> GroupBuyColors.subText
    }
}

private fun gbWithdrawAccountTypeText(type: Int): String {
    return when (type) {
        1 -> "对公账户"
        2 -> "法人个人"
        3 -> "支付宝"
        else -> "收款账户"
    }
}

/**
 * Blank name, number or bank fields are dropped. The account type label is never blank.
 */
private fun gbWithdrawAccountLine(item: GroupBuyMerchantWithdraw): String {
    return listOf(
        gbWithdrawAccountTypeText(item.accountType),
        item.accountName,
        item.accountNo,
        item.bankName,
    ).filter { it.isNotBlank() }.joinToString(separator = " · ").ifBlank { "-" }
}

/**
 * Returns "" when valid, otherwise the message for the first failing rule. The amount checks come
 * before the account checks, so amount problems are reported first.
 */
internal fun gbWithdrawValidate(
    amountCents: Long,
    availableCents: Long,
    minCents: Long,
    maxCents: Long,
    accountType: Int,
    accountName: String,
    accountNo: String,
    bankName: String,
): String {
    return when {
        amountCents <= 0L -> "请输入提现金额"
        // The min and max limits apply only when positive, matching gbWithdrawLimitText.
        minCents > 0L && amountCents < minCents -> "单笔最低 ${gbMerchantCents(minCents)}"
        maxCents > 0L && amountCents > maxCents -> "单笔最高 ${gbMerchantCents(maxCents)}"
        amountCents > availableCents -> "超出可提现余额"
        accountName.isBlank() -> "请填写收款户名"
        // Account type 3 is the one labelled 支付宝 in gbWithdrawAccountTypeText. It asks for an
        // account rather than a bank number and needs no bank name.
        accountNo.isBlank() -> if (accountType == 3) "请填写支付宝账号" else "请填写银行账号"
        accountType != 3 && bankName.isBlank() -> "请填写开户银行"
        else -> ""
    }
}

private const val GB_WITHDRAW_NO_ACCOUNT = "未配置结算账户"

/**
 * A null code means no status filter. Only 10, 40 and 60 of the six codes have their own entry.
 */
internal val WITHDRAW_STATUS_FILTERS = listOf(
    "全部" to null,
    "已申请" to 10,
    "已成功" to 40,
    "已拒绝" to 60,
)
