/*
 * Describes one revoke application for a group-buy verification, decoded with
 * kotlinx.serialization from snake_case JSON keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to an empty string, zero or null.
 */
@Serializable
data class GroupBuyMerchantVerifyRevokeApply(
    val id: String = "",
    @SerialName("verify_id") val verifyId: String = "",
    @SerialName("verify_record_id") val verifyRecordId: String = "",
    @SerialName("verify_no") val verifyNo: String = "",
    @SerialName("voucher_id") val voucherId: String = "",
    @SerialName("voucher_code") val voucherCode: String = "",
    @SerialName("order_id") val orderId: String = "",
    @SerialName("store_id") val storeId: String = "",
    val reason: String = "",
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("audit_by") val auditBy: String = "",
    @SerialName("audit_remark") val auditRemark: String = "",
    @SerialName("audit_time") val auditTime: String? = null,
    @SerialName("create_time") val createTime: String? = null
) {
    /**
     * Falls back to verifyId when verifyRecordId is empty or whitespace, so a record id of "" and
     * a verifyId of "V1" gives "V1".
     */
    val displayVerifyId: String
        get() = verifyRecordId.ifBlank { verifyId }
}
