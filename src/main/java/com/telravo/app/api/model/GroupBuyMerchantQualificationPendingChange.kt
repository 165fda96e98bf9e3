/*
 * Serializable data model that maps snake_case JSON keys for license URLs, license expiry and
 * submit time onto camelCase properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding JSON that lacks a key yields an empty string or empty
 * list instead of a missing-field error.
 */
@Serializable
data class GroupBuyMerchantQualificationPendingChange(
    @SerialName("license_url") val licenseUrl: String = "",
    @SerialName("license_expire_date") val licenseExpireDate: String = "",
    @SerialName("industry_license_urls") val industryLicenseUrls: List<String> = emptyList(),
    @SerialName("submit_time") val submitTime: String = "",
)
