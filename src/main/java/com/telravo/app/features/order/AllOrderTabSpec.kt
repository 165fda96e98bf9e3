/*
 * Defines the order-page tabs as one table that pairs each tab with the status filter sent to the
 * shop and group-buy sources. The tab bar list is derived from the same table, so keys and labels
 * stay in step.
 */
package com.telravo.app.features.order

import com.telravo.app.features.shop.ShopTradeTab

/** 订单 Tab：键、标题，以及商城与社团两个源各自对应的状态（可为 null）。 */
internal data class AllOrderTabSpec(
    val key: String,
    val label: String,
    val shopStatus: String?,
    val gbStatus: String?,
)

/**
 * 全部订单页的 Tab：商城状态取自商城订单列表的 Tab 键，团购状态为团购订单状态码；
 * 为 null 的一侧在该 Tab 下不请求。
 */
private val allOrderTabSpecs = listOf(
    AllOrderTabSpec("all", "全部", "all", ""),
    AllOrderTabSpec("pending", "待付款", "pending", "10"),
    AllOrderTabSpec("paid", "待发货", "paid", null),
    AllOrderTabSpec("awaiting_receipt", "待收货", "awaiting_receipt", null),
    AllOrderTabSpec("to_use", "待使用", null, "20"),
    AllOrderTabSpec("completed", "已完成", "completed", "30"),
    AllOrderTabSpec("refund", "退款", "after_sale", "40"),
)

/** 按键取 Tab；未知键回落到「全部」。 */
internal fun allOrderTabSpec(key: String): AllOrderTabSpec =
    allOrderTabSpecs.firstOrNull { it.key == key } ?: allOrderTabSpecs.first()

/**
 * Tab order follows allOrderTabSpecs, so the first tab shown is also the fallback for unknown
 * keys, and adding a spec adds a tab.
 */
internal val AllOrderTabs: List<ShopTradeTab> = allOrderTabSpecs.map { ShopTradeTab(it.key, it.label) }
