/*
 * Carries a merchant application's identity, company and review details, read from snake_case JSON
 * keys, with numeric type and audit codes beside string fields.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MerchantApplyProfile(
    @SerialName("merchant_type") val merchantType: Int = 0,
    @SerialName("merchant_type_text") val merchantTypeText: String = "",
    @SerialName("id_card_name") val idCardName: String = "",
    @SerialName("id_card_no_masked") val idCardNoMasked: String = "",
    @SerialName("id_card_front") val idCardFront: String = "",
    @SerialName("id_card_back") val idCardBack: String = "",
    @SerialName("company_name") val companyName: String = "",
    @SerialName("license_no_masked") val licenseNoMasked: String = "",
    @SerialName("license_image") val licenseImage: String = "",
    @SerialName("company_address") val companyAddress: String = "",
    @SerialName("material_status") val materialStatus: String = "",
    @SerialName("audit_status") val auditStatus: Int = 0,
    @SerialName("reject_reason") val rejectReason: String = ""
)
