/*
 * Zero-argument click action that passes its bound message to an optional voucher-share callback,
 * and does nothing when the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class GroupBuyVoucherShareAction(
    private val onGroupBuyVoucherShareClick: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI
) : () -> Unit {
    override fun invoke() { onGroupBuyVoucherShareClick?.invoke(msg) }
}
