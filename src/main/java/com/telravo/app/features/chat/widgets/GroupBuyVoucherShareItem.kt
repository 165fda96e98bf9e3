/*
 * Shows a group-buy voucher share message from its payload and routes its click to the optional
 * handler, passing along the message it belongs to.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.groupbuy.share.GroupBuySharePayload
import com.telravo.app.features.groupbuy.share.GroupBuyVoucherShareMessageItem

@Composable
fun GroupBuyVoucherShareItem(
    payload: GroupBuySharePayload,
    msg: MessageItemUI,
    onGroupBuyVoucherShareClick: ((MessageItemUI) -> Unit)?,
) {
    // This click lambda is built afresh on each recomposition rather than remembered, and it does
    // nothing when the handler is null.
    GroupBuyVoucherShareMessageItem(
        payload = payload,
        onClick = { onGroupBuyVoucherShareClick?.invoke(msg) },
    )
}
