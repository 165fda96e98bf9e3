package com.telravo.app.api.model

import kotlinx.serialization.Serializable

// ─────────────────── 到店团购聚合 ───────────────────

@Serializable
data class GroupBuyStore(
    val id: String = "",
    @kotlinx.serialization.SerialName("merchant_id") val merchantId: String = "",
    val name: String = "",
    val cover: String = "",
    val images: List<String> = emptyList(),
    val address: String = "",
    @kotlinx.serialization.SerialName("city_code") val cityCode: String = "",
    val district: String = "",
    val phone: String = "",
    @kotlinx.serialization.SerialName("business_hours") val businessHours: String = "",
    @kotlinx.serialization.SerialName("business_status") val businessStatus: Int = 1,
    val lat: Double = 0.0,
    val lng: Double = 0.0,
    @kotlinx.serialization.SerialName("distance_m") val distanceM: Int = 0,
    val rating: Double = 0.0,
    @kotlinx.serialization.SerialName("review_count") val reviewCount: Int = 0,
    @kotlinx.serialization.SerialName("deal_count") val dealCount: Int = 0,
    @kotlinx.serialization.SerialName("min_price_cents") val minPriceCents: Long = 0L,
    @kotlinx.serialization.SerialName("avg_price_cents") val avgPriceCents: Long = 0L,
    @kotlinx.serialization.SerialName("category_name") val categoryName: String = "",
    @kotlinx.serialization.SerialName("is_open") val isOpen: Boolean = false,
    val tags: List<String> = emptyList(),
    val description: String = "",
    @kotlinx.serialization.SerialName("is_favorited") val isFavorited: Boolean = false,
    val deals: List<GroupBuyDealCard> = emptyList(),
)
