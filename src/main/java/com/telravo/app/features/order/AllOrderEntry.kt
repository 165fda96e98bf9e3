/*
 * Wraps shop and group-buy orders in one sealed type so a merged list can be sorted by creation
 * time.
 */
package com.telravo.app.features.order

import com.telravo.app.api.model.GroupBuyOrder
import com.telravo.app.api.model.ShopOrder

sealed interface AllOrderEntry {
    val key: String
    val createTime: String

    data class Shop(val order: ShopOrder) : AllOrderEntry {
        /**
         * The source prefix keeps keys distinct when ids collide across sources, e.g. shop:5
         * versus gb:5.
         */
        override val key: String get() = "shop:${order.id}"
        override val createTime: String get() = order.createTime
    }

    data class GroupBuy(val order: GroupBuyOrder) : AllOrderEntry {
        override val key: String get() = "gb:${order.id}"
        override val createTime: String get() = order.createTime
    }
}
