/*
 * Holds one group-buy provider as decoded by kotlinx.serialization, mapping snake_case JSON keys
 * to camelCase properties. Defaults let absent keys decode without error.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Without a key, providerType falls back to 1 while auditStatus and status fall back to 0.
 * createTime is the only nullable field, so it stays null when absent.
 */
@Serializable
data class GroupBuyProviderInfo(
    val id: String = "",
    @SerialName("provider_no") val providerNo: String = "",
    @SerialName("provider_name") val providerName: String = "",
    @SerialName("provider_type") val providerType: Int = 1,
    @SerialName("company_name") val companyName: String = "",
    @SerialName("credit_code") val creditCode: String = "",
    @SerialName("legal_name") val legalName: String = "",
    @SerialName("contact_name") val contactName: String = "",
    @SerialName("contact_mobile") val contactMobile: String = "",
    val email: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val address: String = "",
    @SerialName("audit_status") val auditStatus: Int = 0,
    val status: Int = 0,
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("register_source") val registerSource: String = "",
    @SerialName("create_time") val createTime: String? = null
) {
    /**
     * ifBlank also treats whitespace as missing, so a providerName of "  " shows companyName
     * instead.
     */
    val displayName: String get() = providerName.ifBlank { companyName }
}
