/*
 * Models a merchant record that kotlinx.serialization decodes from JSON, mapping each snake_case
 * key onto a camelCase property.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing any key still decodes: strings become empty,
 * numeric codes and counts become zero, and createTime, the only nullable field, becomes null.
 */
@Serializable
data class GroupBuyProviderMerchant(
    val id: String = "",
    @SerialName("merchant_no") val merchantNo: String = "",
    @SerialName("merchant_name") val merchantName: String = "",
    @SerialName("subject_type") val subjectType: Int = 0,
    @SerialName("company_name") val companyName: String = "",
    val address: String = "",
    @SerialName("contact_name") val contactName: String = "",
    @SerialName("contact_mobile") val contactMobile: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    @SerialName("district_code") val districtCode: String = "",
    @SerialName("audit_status") val auditStatus: Int = 0,
    val status: Int = 0,
    @SerialName("store_count") val storeCount: Long = 0,
    @SerialName("commission_cents") val commissionCents: Long = 0,
    @SerialName("bind_source") val bindSource: String = "",
    @SerialName("create_time") val createTime: String? = null
)
