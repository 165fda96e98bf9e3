/*
 * Passes each message to the favorite callback through the function type; nothing happens while
 * the callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class DramaShareFavoriteAction(
    private val onFavorite: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {

    override fun invoke(it: MessageItemUI) {
            onFavorite?.invoke(it)
        }
}
