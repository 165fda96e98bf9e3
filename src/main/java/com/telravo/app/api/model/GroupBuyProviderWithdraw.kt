/*
 * Holds one group-buy provider withdrawal record that kotlinx.serialization reads from and writes
 * to JSON, with snake_case keys mapped through @SerialName.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so a missing key decodes to an empty string, zero or null rather
 * than failing. Money stays as whole cents in Long fields, and status codes stay raw Int values
 * beside their text.
 */
@Serializable
data class GroupBuyProviderWithdraw(
    val id: String = "",
    @SerialName("withdraw_no") val withdrawNo: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0,
    @SerialName("fee_cents") val feeCents: Long = 0,
    @SerialName("actual_amount_cents") val actualAmountCents: Long = 0,
    @SerialName("account_type") val accountType: Int = 0,
    @SerialName("account_name") val accountName: String = "",
    @SerialName("account_no") val accountNo: String = "",
    @SerialName("bank_name") val bankName: String = "",
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("invoice_url") val invoiceUrl: String = "",
    @SerialName("invoice_status") val invoiceStatus: Int = 0,
    @SerialName("tax_cents") val taxCents: Long = 0,
    @SerialName("audit_time") val auditTime: String? = null,
    @SerialName("fail_reason") val failReason: String = "",
    val remark: String = "",
    @SerialName("create_time") val createTime: String? = null
)
