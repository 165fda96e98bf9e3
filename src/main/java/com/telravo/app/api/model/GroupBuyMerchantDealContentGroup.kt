/*
 * Holds named groups of deal content lines, each with a fractional quantity, a unit and a value in
 * cents.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 套餐内容分组（商家侧），数量可为小数。 */
@Serializable
data class GroupBuyMerchantDealContentGroup(
    @SerialName("group_name") val groupName: String = "",
    val items: List<GroupBuyMerchantDealContentItem> = emptyList(),
)

/**
 * Missing fields decode to defaults: empty name and unit, and zero quantity and value.
 */
@Serializable
data class GroupBuyMerchantDealContentItem(
    val name: String = "",
    val quantity: Double = 0.0,
    val unit: String = "",
    @SerialName("value_cents") val valueCents: Long = 0,
)
