/*
 * Click callback that forwards only the seckill item's deal id to the handler.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.api.model.GroupBuySeckillItem

internal class SeckillItemClick(
    private val onDealClick: (String) -> Unit,
    private val item: GroupBuySeckillItem,
) : () -> Unit {
    override fun invoke() {
        onDealClick(item.dealId)
    }
}
