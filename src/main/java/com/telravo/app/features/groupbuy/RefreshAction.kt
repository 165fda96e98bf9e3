/*
 * Exposes the screen model's refresh as a no-argument callback.
 */
package com.telravo.app.features.groupbuy

internal class RefreshAction(
    private val model: GroupBuyListScreenModel,
) : () -> Unit {
    override fun invoke() = model.refresh()
}
