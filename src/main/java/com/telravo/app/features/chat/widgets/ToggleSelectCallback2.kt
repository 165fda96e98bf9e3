/*
 * Binds msg into a lambda remembered until msg or onToggleSelect changes; calling it sends
 * msg.clientMsgID to onToggleSelect, or nothing when null.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telravo.app.features.chat.MessageItemUI

@Composable
fun ToggleSelectCallback2(msg: MessageItemUI, onToggleSelect: ((String) -> Unit)?): () -> Unit {
    return remember(msg, onToggleSelect) { { onToggleSelect?.invoke(msg.clientMsgID) } }
}
