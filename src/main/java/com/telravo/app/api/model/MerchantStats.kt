/*
 * Holds a merchant's sales, order, settlement, balance and goods figures as one serializable
 * value, mapping the snake_case JSON keys to Kotlin properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default of 0, so kotlinx.serialization treats each key as optional and a
 * missing key decodes as zero instead of failing. Amounts are whole cents in Long, so 12.50
 * arrives as 1250.
 */
@Serializable
data class MerchantStats(
    @SerialName("today_sales_cents") val todaySalesCents: Long = 0,
    @SerialName("total_sales_cents") val totalSalesCents: Long = 0,
    @SerialName("order_count") val orderCount: Long = 0,
    @SerialName("completed_count") val completedCount: Long = 0,
    @SerialName("pending_ship_count") val pendingShipCount: Long = 0,
    @SerialName("awaiting_receipt_count") val awaitingReceiptCount: Long = 0,
    @SerialName("pending_after_sale_count") val pendingAfterSaleCount: Long = 0,
    @SerialName("pending_settle_cents") val pendingSettleCents: Long = 0,
    @SerialName("settled_amount_cents") val settledAmountCents: Long = 0,
    @SerialName("balance_cents") val balanceCents: Long = 0,
    @SerialName("frozen_balance_cents") val frozenBalanceCents: Long = 0,
    @SerialName("total_withdrawn_cents") val totalWithdrawnCents: Long = 0,
    @SerialName("goods_count") val goodsCount: Long = 0,
    @SerialName("goods_online_count") val goodsOnlineCount: Long = 0,
)
