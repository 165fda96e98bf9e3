/*
 * Binds msg into a no-argument retry lambda, remembered until msg or onRetry changes; with a null
 * onRetry the lambda does nothing.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telravo.app.features.chat.MessageItemUI

@Composable
fun RetryCallback(msg: MessageItemUI, onRetry: ((MessageItemUI) -> Unit)?): () -> Unit {
    return remember(msg, onRetry) { { onRetry?.invoke(msg) } }
}
