/*
 * Serializable model of one merchant's sub-order, decoded from snake_case JSON keys, with a
 * default for every field so missing keys still decode. Computed properties derive display text
 * and shipping state from the raw fields. awaitingShip is the base that canCancelOverdue and
 * hasShipDeadline build on. isVirtualOnly depends on each item's own isVirtual flag.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 商家子单。 */
@Serializable
data class ShopSubOrder(
    val id: Long = 0,
    @SerialName("sub_order_no") val subOrderNo: String = "",
    @SerialName("merchant_id") val merchantId: Long = 0,
    @SerialName("merchant_name") val merchantName: String = "",
    @SerialName("merchant_logo") val merchantLogo: String = "",
    val status: String = "",
    @SerialName("status_text") val statusText: String = "",
    @SerialName("goods_amount_cents") val goodsAmountCents: Long = 0,
    @SerialName("freight_cents") val freightCents: Long = 0,
    @SerialName("amount_cents") val amountCents: Long = 0,
    @SerialName("receiver_name") val receiverName: String = "",
    @SerialName("receiver_phone") val receiverPhone: String = "",
    @SerialName("receiver_province") val receiverProvince: String = "",
    @SerialName("receiver_city") val receiverCity: String = "",
    @SerialName("receiver_district") val receiverDistrict: String = "",
    @SerialName("receiver_detail") val receiverDetail: String = "",
    @SerialName("express_company") val expressCompany: String = "",
    @SerialName("express_no") val expressNo: String = "",
    @SerialName("ship_time") val shipTime: String? = null,
    @SerialName("confirm_time") val confirmTime: String? = null,
    @SerialName("pay_time") val payTime: String? = null,
    /** 付款后多少天内必须发货 */
    @SerialName("ship_deadline_days") val shipDeadlineDays: Int = 0,
    /** 发货截止时间 */
    @SerialName("ship_deadline_at") val shipDeadlineAt: String? = null,
    @SerialName("ship_overdue") val shipOverdue: Boolean = false,
    @SerialName("ship_remain_seconds") val shipRemainSeconds: Long = 0,
    @SerialName("after_sale_status") val afterSaleStatus: String = "",
    @SerialName("settle_status") val settleStatus: String = "",
    @SerialName("admin_remark") val adminRemark: String = "",
    val items: List<ShopOrderItem> = emptyList(),
    @SerialName("can_confirm") val canConfirm: Boolean = false,
    @SerialName("can_after_sale") val canAfterSale: Boolean = false,
    @SerialName("can_ship") val canShip: Boolean = false,
) {
    // True when either the express company or the tracking number is non-blank, so a shipment with
    // only one of the two filled in still counts as having express info.
    val hasExpress: Boolean get() = expressCompany.isNotBlank() || expressNo.isNotBlank()

    // Blank region parts are dropped and the rest are joined with spaces, then the detail is
    // appended with no separator; province "A", blank city, district "C" and detail "D" give "A
    // CD".
    val receiverRegionText: String
        get() = listOf(receiverProvince, receiverCity, receiverDistrict)
            .filter { it.isNotBlank() }
            .joinToString(" ") + receiverDetail

    /** 有商品且全部为虚拟商品。 */
    val isVirtualOnly: Boolean
        get() = items.isNotEmpty() && items.all { it.isVirtual }

    /** 已付款待发货。 */
    val awaitingShip: Boolean
        get() = status == "paid" && shipTime.isNullOrBlank()

    /** 待发货已逾期且无售后。 */
    val canCancelOverdue: Boolean
        get() = awaitingShip && shipOverdue && afterSaleStatus.isBlank()

    // Needs a positive day count as well as awaiting shipment, so a zero from a missing key gives
    // false even when shipDeadlineAt is set.
    val hasShipDeadline: Boolean
        get() = awaitingShip && shipDeadlineDays > 0
}
