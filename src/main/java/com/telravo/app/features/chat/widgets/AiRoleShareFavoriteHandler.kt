/*
 * Wraps the favorite callback as a one-argument function that passes the message through, and does
 * nothing when the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class AiRoleShareFavoriteHandler(
    private val onFavorite: ((MessageItemUI) -> Unit)?,
) : Function1<MessageItemUI, Unit> {
    override operator fun invoke(message: MessageItemUI) = onFavorite?.invoke(message) ?: Unit
}
