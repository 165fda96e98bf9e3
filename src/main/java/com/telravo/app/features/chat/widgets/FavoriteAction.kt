/*
 * Exposes an optional callback as a function taking a message; invoking it forwards that message,
 * or does nothing when null.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 收藏点击处理器。
 *
 */
internal class FavoriteAction(
    private val onFavorite: ((MessageItemUI) -> Unit)?,
) : (MessageItemUI) -> Unit {
    override fun invoke(it: MessageItemUI) {
        onFavorite?.invoke(it)
    }
}
