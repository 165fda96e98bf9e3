/*
 * Exposes the screen model's next store page load as a no-argument callback.
 */
package com.telravo.app.features.groupbuy

internal class LoadMoreStoresNowAction(
    private val model: GroupBuyListScreenModel,
) : () -> Unit {
    override fun invoke() = model.loadMoreStores()
}
