package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 商家入驻申请详情 */
@Serializable
data class GroupBuyMerchantApplyDetail(
    @SerialName("merchant_id") val merchantId: String = "",
    @SerialName("merchant_no") val merchantNo: String = "",
    @SerialName("merchant_name") val merchantName: String = "",
    @SerialName("subject_type") val subjectType: Int = 0,
    @SerialName("company_name") val companyName: String = "",
    @SerialName("credit_code") val creditCode: String = "",
    @SerialName("legal_name") val legalName: String = "",
    @SerialName("legal_id_no") val legalIdNo: String = "",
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
    @SerialName("district_code") val districtCode: String = "",
    @SerialName("settlement_bank_name") val settlementBankName: String = "",
    @SerialName("settlement_branch") val settlementBranch: String = "",
    @SerialName("settlement_account_name") val settlementAccountName: String = "",
    @SerialName("settlement_account_no") val settlementAccountNo: String = "",
    @SerialName("main_category_id") val mainCategoryId: String = "",
    @SerialName("audit_status") val auditStatus: Int = 0,
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("audit_time") val auditTime: String? = null,
    val status: Int = 0,
    @SerialName("create_time") val createTime: String? = null
)
