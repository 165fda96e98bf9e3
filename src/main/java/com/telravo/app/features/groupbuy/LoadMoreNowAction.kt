/*
 * Exposes the screen model's next-page load as a no-argument callback.
 */
package com.telravo.app.features.groupbuy

internal class LoadMoreNowAction(
    private val model: GroupBuyListScreenModel,
) : () -> Unit {
    override fun invoke() = model.loadMore()
}
