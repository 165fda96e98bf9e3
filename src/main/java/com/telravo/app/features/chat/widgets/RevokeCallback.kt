/*
 * Caches a lambda keyed on onRevoke that passes the given message to onRevoke; a null onRevoke
 * turns calls into no-ops.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telravo.app.features.chat.MessageItemUI

@Composable
fun RevokeCallback(onRevoke: ((MessageItemUI) -> Unit)?): (MessageItemUI) -> Unit {
    return remember(onRevoke) { { msg -> onRevoke?.invoke(msg) } }
}
