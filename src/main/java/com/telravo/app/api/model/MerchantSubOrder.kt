package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 商家子订单 */
@Serializable
data class MerchantSubOrder(
    val id: Long = 0,
    @SerialName("sub_order_no") val subOrderNo: String = "",
    @SerialName("order_id") val orderId: Long = 0,
    val status: String = "",
    @SerialName("goods_amount_cents") val goodsAmountCents: Long = 0,
    @SerialName("freight_cents") val freightCents: Long = 0,
    @SerialName("amount_cents") val amountCents: Long = 0,
    @SerialName("receiver_name") val receiverName: String = "",
    @SerialName("receiver_phone") val receiverPhone: String = "",
    @SerialName("receiver_address") val receiverAddress: String = "",
    @SerialName("express_company") val expressCompany: String = "",
    @SerialName("express_no") val expressNo: String = "",
    @SerialName("ship_time") val shipTime: String? = null,
    @SerialName("confirm_time") val confirmTime: String? = null,
    @SerialName("pay_time") val payTime: String? = null,
    @SerialName("ship_deadline_days") val shipDeadlineDays: Int = 0,
    @SerialName("ship_deadline_at") val shipDeadlineAt: String? = null,
    @SerialName("ship_overdue") val shipOverdue: Boolean = false,
    @SerialName("ship_remain_seconds") val shipRemainSeconds: Long = 0,
    @SerialName("after_sale_status") val afterSaleStatus: String = "",
    @SerialName("settle_status") val settleStatus: String = "",
    @SerialName("admin_remark") val adminRemark: String = "",
    @SerialName("create_time") val createTime: String = "",
    val items: List<MerchantOrderItem>? = null,
    val parent: MerchantOrderParent? = null,
    @SerialName("after_sale") val afterSale: MerchantAfterSaleBrief? = null,
) {
    /** 是否待发货（已支付且未发货） */
    val awaitingShip: Boolean get() = status == "paid" && shipTime.isNullOrBlank()
    /** 待发货且发货期限天数>0时有截止期限 */
    val hasShipDeadline: Boolean get() = awaitingShip && shipDeadlineDays > 0
}
