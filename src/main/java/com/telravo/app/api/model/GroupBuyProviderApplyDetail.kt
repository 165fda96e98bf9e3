/*
 * Holds one group-buy provider application as a kotlinx.serialization model, mapping snake_case
 * JSON keys to Kotlin properties through @SerialName and accepting partial payloads through
 * defaults.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyProviderApplyDetail(
    @SerialName("provider_type") val providerType: Int = 1,
    @SerialName("company_name") val companyName: String = "",
    @SerialName("credit_code") val creditCode: String = "",
    @SerialName("legal_name") val legalName: String = "",
    @SerialName("legal_id_no_masked") val legalIdNoMasked: String = "",
    @SerialName("license_url") val licenseUrl: String = "",
    @SerialName("license_expire_date") val licenseExpireDate: String = "",
    @SerialName("industry_license_urls") val industryLicenseUrls: List<String> = emptyList(),
    @SerialName("contact_name") val contactName: String = "",
    @SerialName("contact_mobile") val contactMobile: String = "",
    val email: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val address: String = "",
    @SerialName("settlement_bank_name") val settlementBankName: String = "",
    @SerialName("settlement_branch") val settlementBranch: String = "",
    @SerialName("settlement_account_name") val settlementAccountName: String = "",
    @SerialName("settlement_account_no_masked") val settlementAccountNoMasked: String = "",
    @SerialName("audit_status") val auditStatus: Int = 0,
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("agreement_version") val agreementVersion: String = "",
    @SerialName("agreement_agreed_at") val agreementAgreedAt: String? = null,
)
