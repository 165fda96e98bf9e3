/*
 * Turns an optional favorite callback into a non-null message handler that does nothing when
 * onFavorite is null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

class ChatMessageFavoriteAction(private val onFavorite: ((MessageItemUI) -> Unit)?) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onFavorite?.invoke(it)
    }
}
