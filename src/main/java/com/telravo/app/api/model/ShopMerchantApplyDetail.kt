package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 商家入驻申请详情。
 */
@Serializable
data class ShopMerchantApplyDetail(
    @SerialName("is_realname") val isRealname: Boolean = false,
    val applied: Boolean = false,
    val status: String = "none",
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("shop_name") val shopName: String = "",
    @SerialName("shop_logo") val shopLogo: String = "",
    @SerialName("shop_desc") val shopDesc: String = "",
    @SerialName("contact_name") val contactName: String = "",
    @SerialName("contact_phone") val contactPhone: String = "",
    @SerialName("license_image") val licenseImage: String = "",
    @SerialName("merchant_type") val merchantType: Int = 0,
    @SerialName("id_card_name") val idCardName: String = "",
    @SerialName("id_card_no") val idCardNo: String = "",
    @SerialName("id_card_front") val idCardFront: String = "",
    @SerialName("id_card_back") val idCardBack: String = "",
    @SerialName("company_name") val companyName: String = "",
    @SerialName("license_no") val licenseNo: String = "",
    @SerialName("company_address") val companyAddress: String = "",
    @SerialName("category_ids") val categoryIds: List<Long> = emptyList(),
    val owner: ShopMerchantApplyOwner? = null,
    @SerialName("realname_prefill") val realnamePrefill: ShopRealnamePrefill? = null,
    @SerialName("submit_time") val submitTime: String = "",
    @SerialName("review_time") val reviewTime: String = "",
)
