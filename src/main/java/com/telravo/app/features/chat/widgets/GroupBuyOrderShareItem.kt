/*
 * Renders a group-buy order share message from its payload and turns a click on it into a call of
 * the optional handler with msg.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.groupbuy.share.GroupBuyOrderShareMessageItem
import com.telravo.app.features.groupbuy.share.GroupBuySharePayload

@Composable
fun GroupBuyOrderShareItem(
    payload: GroupBuySharePayload,
    msg: MessageItemUI,
    onGroupBuyOrderShareClick: ((MessageItemUI) -> Unit)?,
) {
    // The click lambda is not remembered, so it is created again on every recomposition; a null
    // handler leaves clicks without effect.
    GroupBuyOrderShareMessageItem(
        payload = payload,
        onClick = { onGroupBuyOrderShareClick?.invoke(msg) },
    )
}
