package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 拼团 SKU */
@Serializable
data class GroupBuySku(
    val id: String = "",
    @SerialName("spec_name") val specName: String = "",
    @SerialName("price_cents") val priceCents: Long = 0L,
    @SerialName("original_price_cents") val originalPriceCents: Long = 0L,
    val stock: Int = 0,
    @SerialName("limit_per_user") val limitPerUser: Int = 0,
)
