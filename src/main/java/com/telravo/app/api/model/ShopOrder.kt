/*
 * Holds one shop order decoded from snake_case JSON keys by kotlinx.serialization. Every property
 * has a default, so absent keys decode to zero, empty, false or null. Two getters derive values
 * from the decoded status and item count.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Money fields are whole cents as Long, and hasAfterSale and hasPhysical are Ints rather than
 * Booleans.
 */
@Serializable
data class ShopOrder(
    val id: Long = 0,
    @SerialName("order_no") val orderNo: String = "",
    val status: String = "",
    @SerialName("status_text") val statusText: String = "",
    @SerialName("pay_type") val payType: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0,
    @SerialName("goods_amount_cents") val goodsAmountCents: Long = 0,
    @SerialName("freight_cents") val freightCents: Long = 0,
    @SerialName("merchant_count") val merchantCount: Int = 0,
    @SerialName("has_after_sale") val hasAfterSale: Int = 0,
    @SerialName("has_physical") val hasPhysical: Int = 0,
    @SerialName("user_remark") val userRemark: String = "",
    @SerialName("item_count") val itemCount: Int = 0,
    @SerialName("items_preview") val itemsPreview: List<ShopOrderPreview> = emptyList(),
    @SerialName("sub_orders") val subOrders: List<ShopSubOrder> = emptyList(),
    @SerialName("paid_at") val paidAt: String? = null,
    @SerialName("expire_at") val expireAt: String? = null,
    @SerialName("cancel_reason") val cancelReason: String = "",
    @SerialName("cancel_time") val cancelTime: String? = null,
    @SerialName("create_time") val createTime: String = "",
    @SerialName("can_pay") val canPay: Boolean = false,
    @SerialName("can_cancel") val canCancel: Boolean = false
) {
    /**
     * True only for the exact lowercase string "pending", so the empty default gives false.
     */
    val isPending get() = status == "pending"
    /**
     * Recomputed on each read, for example itemCount 3 gives "共 3 件".
     */
    val itemCountText get() = "共 $itemCount 件"
}
