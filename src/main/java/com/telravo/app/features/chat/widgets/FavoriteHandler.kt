/*
 * Forwards each message to an optional favorite callback; when the callback is null, calls do
 * nothing.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class FavoriteHandler(private val onFavorite: ((MessageItemUI) -> Unit)?) : (MessageItemUI) -> Unit {
    override fun invoke(m: MessageItemUI) { onFavorite?.invoke(m) }
}
