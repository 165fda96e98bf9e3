/*
 * Carries a merchant's shop record to and from JSON through kotlinx.serialization, mapping
 * snake_case keys onto these properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes, with empty text or zero in
 * its place.
 */
@Serializable
data class MerchantProfile(
    val id: Long = 0,
    @SerialName("shop_name") val shopName: String = "",
    @SerialName("shop_logo") val shopLogo: String = "",
    @SerialName("shop_desc") val shopDesc: String = "",
    @SerialName("contact_name") val contactName: String = "",
    @SerialName("contact_phone") val contactPhone: String = "",
    @SerialName("license_image") val licenseImage: String = "",
    @SerialName("commission_rate") val commissionRate: Int = 0,
    @SerialName("settlement_days") val settlementDays: Int = 0,
    val status: Int = 0
)
