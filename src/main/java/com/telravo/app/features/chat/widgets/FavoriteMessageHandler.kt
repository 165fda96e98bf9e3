/*
 * Passes each message to an optional favorite callback and does nothing when the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class FavoriteMessageHandler(
    private val onFavorite: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onFavorite?.invoke(it)
    }
}
