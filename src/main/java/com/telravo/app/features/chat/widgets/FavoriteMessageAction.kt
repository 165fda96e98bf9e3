/*
 * Adapts an optional favorite callback into a message function, and any call is ignored when the
 * callback is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

internal class FavoriteMessageAction(
    private val onFavorite: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    override fun invoke(msg: MessageItemUI) {
        onFavorite?.invoke(msg)
    }
}
