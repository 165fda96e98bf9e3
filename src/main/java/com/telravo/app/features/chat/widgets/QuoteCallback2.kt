/*
 * Keeps one quoting lambda per onQuote value that forwards each message to onQuote, doing nothing
 * when no handler is given.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telravo.app.features.chat.MessageItemUI

@Composable
fun QuoteCallback2(onQuote: ((MessageItemUI) -> Unit)?): (MessageItemUI) -> Unit {
    return remember(onQuote) { { msg -> onQuote?.invoke(msg) } }
}
