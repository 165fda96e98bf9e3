/*
 * Wraps the screen model as a no-argument callback that calls retry.
 */
package com.telravo.app.features.groupbuy

private class GroupBuyRefundRetryAction(
    private val model: GroupBuyRefundApplyScreenModel
) : () -> Unit {
    override fun invoke() = model.retry()
}
