/*
 * Turns a nullable favorite handler into a non-null (MessageItemUI) -> Unit callback.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 收藏操作实现
 */
internal class FavoriteAction2(
    private val onFavorite: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    override fun invoke(msg: MessageItemUI) {
        // A null handler makes this a no-op.
        onFavorite?.invoke(msg)
    }
}
