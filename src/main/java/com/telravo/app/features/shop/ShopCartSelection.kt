/*
 * Process-wide holder that passes the chosen cart lines (pairs of Long and Int) to one consumer
 * and then clears them, plus a counter that rises by one for each order that is placed.
 */
package com.telravo.app.features.shop

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 购物车已选商品的临时暂存：[stash] 写入，[consume] 读取后立即清空。
 * 订单提交成功时调用 [notifyOrderPlaced] 累加 [orderPlaced] 计数。
 */
internal object ShopCartSelection {
    private val _items = MutableStateFlow<List<Pair<Long, Int>>>(emptyList())
    private val _orderPlaced = MutableStateFlow(0)

    /** 订单提交成功后累加的计数。 */
    val orderPlaced: StateFlow<Int> = _orderPlaced.asStateFlow()

    fun stash(items: List<Pair<Long, Int>>) {
        _items.value = items
    }

    /**
     * The first call returns the stashed list and later calls return an empty list until stash
     * runs again.
     */
    fun consume(): List<Pair<Long, Int>> {
        val value = _items.value
        _items.value = emptyList()
        return value
    }

    fun notifyOrderPlaced() {
        _orderPlaced.value = _orderPlaced.value + 1
    }
}
