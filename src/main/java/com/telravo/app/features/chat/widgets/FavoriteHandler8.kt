/*
 * Adapts a nullable favorite callback into a non-null function; with no callback, invocation just
 * returns Unit.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class FavoriteHandler8(
    private val onFavorite: ((MessageItemUI) -> Unit)?,
) : Function1<MessageItemUI, Unit> {
    override operator fun invoke(message: MessageItemUI) = onFavorite?.invoke(message) ?: Unit
}
