package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 提现模型 */
@Serializable
data class GroupBuyMerchantWithdraw(
    val id: String = "",
    @SerialName("withdraw_no") val withdrawNo: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0L,
    @SerialName("fee_cents") val feeCents: Long = 0L,
    @SerialName("actual_amount_cents") val actualAmountCents: Long = 0L,
    @SerialName("account_type") val accountType: Int = 0,
    @SerialName("account_name") val accountName: String = "",
    @SerialName("account_no") val accountNo: String = "",
    @SerialName("bank_name") val bankName: String = "",
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("audit_time") val auditTime: String? = null,
    @SerialName("pay_channel") val payChannel: String = "",
    @SerialName("pay_no") val payNo: String = "",
    @SerialName("fail_reason") val failReason: String = "",
    val remark: String = "",
    @SerialName("create_time") val createTime: String = ""
)
