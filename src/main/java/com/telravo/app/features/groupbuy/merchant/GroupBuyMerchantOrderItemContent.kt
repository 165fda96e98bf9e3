/*
 * Renders one row of the merchant order list. It looks up the order by index, shows it as an
 * OrderCard, and on click pushes the detail screen for that order's orderId.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.telravo.app.api.model.GroupBuyMerchantOrder
import com.telravo.app.core.navigation.AppNavigator

/** 订单列表的 item：展示 [OrderCard]，点击进入订单详情。 */
class GroupBuyMerchantOrderItemContent(
    private val items: List<GroupBuyMerchantOrder>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie inside items, or this throws IndexOutOfBoundsException, so items must
        // be the same list the lazy list was sized from.
        val order = items[index]
        OrderCard(
            order = order,
            onClick = {
                AppNavigator.push(GroupBuyMerchantOrderDetailScreen(order.orderId))
            },
        )
    }
}
