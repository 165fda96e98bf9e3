/*
 * Forwards the message to the multi-select callback, and returns Unit without any effect when that
 * callback is missing.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class ProductShareMultiSelectHandler(
    private val onMultiSelect: ((MessageItemUI) -> Unit)?,
) : Function1<MessageItemUI, Unit> {
    override operator fun invoke(message: MessageItemUI) = onMultiSelect?.invoke(message) ?: Unit
}
