/*
 * Holds one payment notice decoded by kotlinx.serialization, where absent JSON keys fall back to
 * the property defaults. Computed properties derive income and pending flags from the type string
 * and turn fen amounts into yuan text with two decimals.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaymentNotice(
    val id: Long = 0,
    @SerialName(value = "action_type") val actionType: Int = 0,
    val type: String = "",
    val title: String = "",
    val amount: Long = 0,
    val remark: String = "",
    @SerialName(value = "related_user_id") val relatedUserId: Long = 0,
    @SerialName(value = "related_user_name") val relatedUserName: String = "",
    @SerialName(value = "out_trade_no") val outTradeNo: String = "",
    @SerialName(value = "balance_after") val balanceAfter: Long = 0,
    @SerialName(value = "create_time") val createTime: String = "",
) {
    val isIncome: Boolean
        get() = type == "income"

    val isPending: Boolean
        get() = type == "pending"

    val amountYuan: String
        get() = formatAmountYuan(amount)

    // The sign comes from the notice type; the amount itself is shown unsigned.
    val signedAmountText: String
        get() {
            // Any type other than income, including pending, gets a minus sign.
            val sign = if (isIncome) "+" else "-"
            val abs = kotlin.math.abs(amount)
            val yuan = abs / 100
            val fen = abs % 100
            // Example: amount -1205 with type income gives abs 1205, yuan 12 and fen 5 padded to
            // 05, producing +¥12.05.
            val fenText = if (fen < 10) "0$fen" else "$fen"
            return "$sign¥$yuan.$fenText"
        }

    val balanceAfterYuan: String
        get() = formatAmountYuan(balanceAfter)
}
