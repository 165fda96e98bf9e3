/*
 * Holds a provider's draft qualification as a serializable record, covering business identity,
 * legal representative, licence images and expiry, contact details, settlement bank account and
 * main category. Snake_case JSON keys map to properties through SerialName, while email and
 * address keep their own names.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding JSON that lacks a key yields an empty string, an empty
 * list or subject type 1 instead of failing.
 */
@Serializable
data class GroupBuyProviderDraftQualification(
    @SerialName("subject_type") val subjectType: Int = 1,
    @SerialName("company_name") val companyName: String = "",
    @SerialName("credit_code") val creditCode: String = "",
    @SerialName("legal_name") val legalName: String = "",
    @SerialName("legal_id_no") val legalIdNo: String = "",
    @SerialName("license_url") val licenseUrl: String = "",
    @SerialName("license_expire_date") val licenseExpireDate: String = "",
    @SerialName("industry_license_urls") val industryLicenseUrls: List<String> = emptyList(),
    @SerialName("contact_name") val contactName: String = "",
    val email: String = "",
    val address: String = "",
    @SerialName("settlement_bank_name") val settlementBankName: String = "",
    @SerialName("settlement_branch") val settlementBranch: String = "",
    @SerialName("settlement_account_name") val settlementAccountName: String = "",
    @SerialName("settlement_account_no") val settlementAccountNo: String = "",
    @SerialName("main_category_id") val mainCategoryId: String = "",
)
