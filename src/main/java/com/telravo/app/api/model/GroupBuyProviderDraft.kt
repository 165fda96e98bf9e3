/*
 * Holds one provider draft record decoded from JSON by kotlinx.serialization, with SerialName
 * mapping the payload's snake_case keys onto camelCase properties. Every property has a default,
 * so a key missing from the payload decodes to an empty string, zero, false, an empty store list
 * or null instead of failing.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only the five time fields and the qualification are nullable, so for them absence stays
 * distinguishable from an empty value; each numeric status has a separate text field alongside it,
 * with no conversion between them here.
 */
@Serializable
data class GroupBuyProviderDraft(
    val id: String = "",
    @SerialName("merchant_name") val merchantName: String = "",
    @SerialName("contact_mobile") val contactMobile: String = "",
    @SerialName("region_code") val regionCode: String = "",
    @SerialName("city_name") val cityName: String = "",
    @SerialName("district_code") val districtCode: String = "",
    @SerialName("district_name") val districtName: String = "",
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("merchant_id") val merchantId: String = "",
    @SerialName("expire_time") val expireTime: String? = null,
    @SerialName("confirm_time") val confirmTime: String? = null,
    @SerialName("submit_time") val submitTime: String? = null,
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("claim_token") val claimToken: String = "",
    @SerialName("claim_path") val claimPath: String = "",
    @SerialName("merchant_audit_status") val merchantAuditStatus: Int = 0,
    @SerialName("merchant_audit_text") val merchantAuditText: String = "",
    @SerialName("merchant_reject_reason") val merchantRejectReason: String = "",
    @SerialName("create_time") val createTime: String? = null,
    val qualification: GroupBuyProviderDraftQualification? = null,
    val stores: List<GroupBuyProviderDraftStore> = emptyList(),
    @SerialName("sms_sent") val smsSent: Boolean = false,
    @SerialName("sms_expire_seconds") val smsExpireSeconds: Int = 0,
    @SerialName("test_code") val testCode: String = "",
    @SerialName("sms_error") val smsError: String = "",
)
