/*
 * Wraps the screen model as a callback that passes each reason text to setReasonText.
 */
package com.telravo.app.features.groupbuy

private class GroupBuyRefundReasonAction(
    private val model: GroupBuyRefundApplyScreenModel
) : (String) -> Unit {
    override fun invoke(reasonText: String) = model.setReasonText(reasonText)
}
