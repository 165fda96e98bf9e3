/*
 * Models a merchant provider draft decoded with kotlinx.serialization, mapping snake_case JSON
 * keys to Kotlin properties. Every constructor field has a default, so absent keys decode to an
 * empty string, zero, false, null or an empty list. Two computed properties flatten the nested
 * provider's name and number for callers.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantProviderDraftInfo(
    val provider: GroupBuyMerchantProviderDraftProvider? = null,
    @SerialName("merchant_name") val merchantName: String = "",
    @SerialName("contact_mobile") val contactMobile: String = "",
    @SerialName("region_code") val regionCode: String = "",
    @SerialName("city_name") val cityName: String = "",
    @SerialName("district_code") val districtCode: String = "",
    @SerialName("district_name") val districtName: String = "",
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("expire_time") val expireTime: String? = null,
    @SerialName("confirm_time") val confirmTime: String? = null,
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("can_confirm") val canConfirm: Boolean = false,
    @SerialName("can_reject") val canReject: Boolean = false,
    @SerialName("agreement_version") val agreementVersion: String = "",
    @SerialName("agreement_path") val agreementPath: String = "",
    val qualification: GroupBuyMerchantProviderDraftQualification? = null,
    val stores: List<GroupBuyMerchantProviderDraftStore> = emptyList()
) {
    /**
     * Having only a getter and no backing field, this is recomputed on each read and left out of
     * serialization; a null provider yields an empty string.
     */
    val providerName: String
        get() = provider?.providerName.orEmpty()

    /**
     * Falls back to an empty string the same way when provider is null.
     */
    val providerNo: String
        get() = provider?.providerNo.orEmpty()
}
