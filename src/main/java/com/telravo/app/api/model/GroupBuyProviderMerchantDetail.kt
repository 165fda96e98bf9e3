package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 渠道商下商家详情。コミッションは全ての通貨最小単位。
 */
@Serializable
data class GroupBuyProviderMerchantDetail(
    val merchant: GroupBuyProviderMerchant? = null,
    @SerialName("store_count") val storeCount: Long = 0L,
    @SerialName("commission_pending_cents") val commissionPendingCents: Long = 0L,
    @SerialName("commission_settled_cents") val commissionSettledCents: Long = 0L,
    val binding: GroupBuyProviderMerchantBinding? = null
)
