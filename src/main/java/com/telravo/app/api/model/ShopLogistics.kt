/*
 * Holds one sub-order's shipping details decoded from JSON with snake_case keys; every property
 * has a default, so a missing key yields an empty string, zero, null or an empty list, and goods,
 * receiver and nodes nest other serializable types.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 子订单物流详情 */
@Serializable
data class ShopLogistics(
    @SerialName("sub_order_id") val subOrderId: Long = 0,
    @SerialName("sub_order_no") val subOrderNo: String = "",
    @SerialName("status") val status: String = "",
    @SerialName("status_text") val statusText: String = "",
    @SerialName("after_sale_status") val afterSaleStatus: String = "",
    @SerialName("company") val company: String = "",
    @SerialName("no") val no: String = "",
    @SerialName("ship_time") val shipTime: String? = null,
    @SerialName("confirm_time") val confirmTime: String? = null,
    @SerialName("goods") val goods: List<ShopLogisticsGoods> = emptyList(),
    @SerialName("goods_count") val goodsCount: Long = 0,
    @SerialName("receiver") val receiver: ShopLogisticsReceiver? = null,
    @SerialName("nodes") val nodes: List<ShopLogisticsNode> = emptyList(),
) {
    /**
     * True only when `no` has a non-whitespace character, so both "" and "   " give false.
     */
    val hasExpress: Boolean get() = no.isNotBlank()
}
