package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Merchant group-buy dashboard. Every field has a default, so payloads that
 * omit any of them still decode.
 */
@Serializable
data class GroupBuyMerchantDashboard(
    val today: GroupBuyMerchantMetric = GroupBuyMerchantMetric(),
    @SerialName("last_7d") val last7d: GroupBuyMerchantMetric = GroupBuyMerchantMetric(),
    @SerialName("last_30d") val last30d: GroupBuyMerchantMetric = GroupBuyMerchantMetric(),
    val wallet: GroupBuyMerchantWallet? = null,
    @SerialName("deal_count") val dealCount: Long = 0,
    @SerialName("store_count") val storeCount: Long = 0,
    val todo: GroupBuyMerchantTodo? = null,
    val funnel: GroupBuyMerchantFunnel? = null,
)
