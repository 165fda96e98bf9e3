/*
 * Turns cent amounts, sold counts, ratings and stock levels into display strings, and picks order
 * status text. A sub-order shows the refunded label when its own after-sale status is "refunded".
 * A parent order shows it only when every one of its sub-orders is refunded.
 */
package com.telravo.app.features.shop

import com.telravo.app.api.model.ShopSubOrder

private const val SHOP_REFUNDED_STATUS_TEXT = "已完成（已退款）"

/** 分 → 元（展示用，2 位小数）。 */
fun shopYuan(cents: Long): String {
    val neg = cents < 0
    // Long.MIN_VALUE 无法取反，按 Long.MAX_VALUE 处理
    val abs = if (neg) (if (cents == Long.MIN_VALUE) Long.MAX_VALUE else -cents) else cents
    // Integer division and remainder keep the cents exact: 1205 gives "12.05", and -5 gives
    // "-0.05".
    val s = "${abs / 100}.${(abs % 100).toString().padStart(2, '0')}"
    return if (neg) "-$s" else s
}

/**
 * Rounds half up to whole yuan for non-negative cents, so 149 gives 1 and 150 gives 2.
 */
fun shopYuanInt(cents: Long): Long = (cents + 50) / 100

/** 价格段：maxPriceCents 大于 priceCents 时展示 "12.50 起"。 */
fun shopPriceLabel(priceCents: Long, maxPriceCents: Long): String =
    if (maxPriceCents > priceCents) "${shopYuan(priceCents)} 起" else shopYuan(priceCents)

/**
 * From 10000 upward the count is shown in units of ten thousand, truncated to one decimal, so
 * 12345 gives "1.2万".
 */
fun shopSoldLabel(count: Long): String = when {
    count <= 0 -> ""
    count < 10000 -> "已售 $count"
    else -> "已售 ${count / 1000 / 10}.${count / 1000 % 10}万"
}

/**
 * Negative averages show as "0.0", and 43 shows as "4.3".
 */
fun shopRatingText(ratingAvgX10: Int): String {
    val rating = ratingAvgX10.coerceAtLeast(0)
    return "${rating / 10}.${rating % 10}"
}

/**
 * Clamps the value to 0..50 and then rounds half up, so 45 gives 5 stars and 44 gives 4.
 */
fun shopStarCount(ratingAvgX10: Int): Int = (ratingAvgX10.coerceIn(0, 50) + 5) / 10

fun shopStockLabel(stock: Int): String = when {
    stock <= 0 -> "暂无库存"
    stock < 10 -> "仅剩 $stock 件"
    else -> "库存充足"
}

/** 售后成功（已退款）后对用户展示的统一状态文案。 */
fun shopSubOrderStatusText(statusText: String, afterSaleStatus: String): String {
    if (afterSaleStatus == "refunded") return SHOP_REFUNDED_STATUS_TEXT
    return statusText
}

/** 订单下所有子单是否均已售后退款（空列表为 false）。 */
fun shopAllSubOrdersRefunded(subOrders: List<ShopSubOrder>): Boolean =
    subOrders.isNotEmpty() && subOrders.all { it.afterSaleStatus == "refunded" }

/**
 * 父单状态文案：仅当全部子单已退款时展示「已完成（已退款）」。
 */
fun shopOrderStatusText(statusText: String, subOrders: List<ShopSubOrder>): String {
    if (shopAllSubOrdersRefunded(subOrders)) return SHOP_REFUNDED_STATUS_TEXT
    return statusText
}
