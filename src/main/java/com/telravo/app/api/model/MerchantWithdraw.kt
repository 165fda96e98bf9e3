package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 商户提现单（id / withdraw_no / amount_cents / fee_cents / actual_cents /
 * account_type / account_name / account_no / bank_name / status /
 * reject_reason / fail_reason / transfer_no / audited_at / paid_at /
 * create_time）。
 */
@Serializable
data class MerchantWithdraw(
    val id: Long = 0L,
    @SerialName("withdraw_no") val withdrawNo: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0L,
    @SerialName("fee_cents") val feeCents: Long = 0L,
    @SerialName("actual_cents") val actualCents: Long = 0L,
    @SerialName("account_type") val accountType: String = "",
    @SerialName("account_name") val accountName: String = "",
    @SerialName("account_no") val accountNo: String = "",
    @SerialName("bank_name") val bankName: String = "",
    val status: String = "",
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("fail_reason") val failReason: String = "",
    @SerialName("transfer_no") val transferNo: String = "",
    @SerialName("audited_at") val auditedAt: String? = null,
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("create_time") val createTime: String = ""
) {
    /** 进行中（待审核 / 已同意）。 */
    val inProgress: Boolean get() = status == "pending" || status == "approved"
}
