/*
 * Holds a store's qualification record for kotlinx.serialization, mapping snake_case JSON keys to
 * properties. Every field has a default, so a missing key decodes to an empty string, zero, false
 * or an empty list instead of failing.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * address, phone and verified have no SerialName, so their JSON keys match the property names.
 */
@Serializable
data class GroupBuyStoreQualification(
    @SerialName("store_id") val storeId: String = "",
    @SerialName("store_name") val storeName: String = "",
    @SerialName("merchant_id") val merchantId: String = "",
    @SerialName("merchant_name") val merchantName: String = "",
    @SerialName("subject_type") val subjectType: Int = 0,
    @SerialName("subject_type_text") val subjectTypeText: String = "",
    @SerialName("company_name") val companyName: String = "",
    @SerialName("credit_code") val creditCode: String = "",
    @SerialName("legal_name") val legalName: String = "",
    @SerialName("license_url") val licenseUrl: String = "",
    @SerialName("license_expire_date") val licenseExpireDate: String = "",
    @SerialName("industry_license_urls") val industryLicenseUrls: List<String> = emptyList(),
    val address: String = "",
    val phone: String = "",
    val verified: Boolean = false
) {
    /**
     * True only when there are no license URLs and both companyName and creditCode are blank;
     * whitespace-only strings count as blank. Store, merchant and contact fields are ignored, so a
     * record with only a storeName still counts as empty.
     */
    val isEmpty: Boolean
        get() = licenseUrl.isBlank()
            && industryLicenseUrls.isEmpty()
            && companyName.isBlank()
            && creditCode.isBlank()
}
