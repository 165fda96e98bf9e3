/*
 * Holds one merchant's provider binding state as decoded from JSON: its active, pending and
 * release-pending bindings, a history list and two permission flags.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantProviderBindingOverview(
    @SerialName("merchant_id") val merchantId: String = "",
    @SerialName("owner_provider_id") val ownerProviderId: String = "",
    val provider: GroupBuyMerchantProviderBrief? = null,
    @SerialName("district_code") val districtCode: String = "",
    @SerialName("region_code") val regionCode: String = "",
    @SerialName("active_binding") val activeBinding: GroupBuyMerchantProviderBinding? = null,
    @SerialName("pending_binding") val pendingBinding: GroupBuyMerchantProviderBinding? = null,
    @SerialName("release_pending") val releasePending: GroupBuyMerchantProviderBinding? = null,
    @SerialName("lock_until") val lockUntil: String? = null,
    val history: List<GroupBuyMerchantProviderBinding> = emptyList(),
    @SerialName("can_apply") val canApply: Boolean = false,
    @SerialName("can_request_release") val canRequestRelease: Boolean = false,
)
