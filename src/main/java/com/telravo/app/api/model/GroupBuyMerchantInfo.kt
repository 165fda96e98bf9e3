/*
 * Models a merchant record for kotlinx.serialization, mapping snake_case keys to properties; every
 * property has a default, so absent keys still decode.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantInfo(
    val id: String = "",
    @SerialName("merchant_no") val merchantNo: String = "",
    val name: String = "",
    @SerialName("merchant_name") val merchantName: String = "",
    @SerialName("subject_type") val subjectType: Int = 0,
    @SerialName("credit_code") val creditCode: String = "",
    @SerialName("audit_status") val auditStatus: Int = 0,
    val status: Int = 0,
    @SerialName("reject_reason") val rejectReason: String = "",
) {
    /**
     * Uses merchantName unless it is empty or only whitespace, in which case it falls back to
     * name.
     */
    val displayName: String
        get() = merchantName.ifBlank { name }
}
