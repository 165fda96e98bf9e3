/*
 * Renders one recharge order card from a list by index and opens that order's detail screen when
 * the card is tapped.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telravo.app.api.model.RechargeOrderItem
import com.telravo.app.core.navigation.AppNavigator

/** 充值记录 LazyColumn items DSL 的 content lambda */
internal class RechargeOrderItemContent(
    private val items: List<Any?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // Unchecked cast: an element at i that is not a RechargeOrderItem throws here.
        val order = items[i] as RechargeOrderItem
        // Keyed on order, so the click lambda is rebuilt only when this slot shows a different
        // order.
        val onClick: () -> Unit = remember(order) {
            {
                // 商户订单号为空时回退到订单 id
                val oid = order.merchantOrderNo.takeIf { it.isNotBlank() } ?: order.id
                AppNavigator.push(RechargeRecordDetailScreen(oid))
            }
        }
        RechargeOrderCard(order, onClick)
    }
}
