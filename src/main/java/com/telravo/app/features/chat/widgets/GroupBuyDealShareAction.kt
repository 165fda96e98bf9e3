/*
 * Zero-argument click action that passes its bound message to an optional deal-share callback, and
 * does nothing when the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class GroupBuyDealShareAction(
    private val onGroupBuyDealShareClick: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI
) : () -> Unit {
    override fun invoke() { onGroupBuyDealShareClick?.invoke(msg) }
}
