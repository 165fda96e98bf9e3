/*
 * Builds a no-argument click lambda bound to msg, remembered until msg or the handler changes;
 * with a null handler, a click does nothing.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telravo.app.features.chat.MessageItemUI

@Composable
fun GroupBuyOrderShareClick(msg: MessageItemUI, onGroupBuyOrderShareClick: ((MessageItemUI) -> Unit)?): () -> Unit {
    return remember(msg, onGroupBuyOrderShareClick) { { onGroupBuyOrderShareClick?.invoke(msg) } }
}
