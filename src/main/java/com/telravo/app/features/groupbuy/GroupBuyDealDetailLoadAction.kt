/*
 * Adapts the detail model's load call into a plain () -> Unit callback.
 */
package com.telravo.app.features.groupbuy

private class GroupBuyDealDetailLoadAction(
    private val model: GroupBuyDealDetailScreenModel
) : () -> Unit {
    override fun invoke() {
        model.load()
    }
}
