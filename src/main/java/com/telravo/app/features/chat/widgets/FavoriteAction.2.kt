package com.telravo.app.features.chat.widgets

import com.telravo.app.features.chat.MessageItemUI

/**
 * 收藏操作实现
 */
internal class FavoriteAction(
    private val onFavorite: ((MessageItemUI) -> Unit)?
) : (MessageItemUI) -> Unit {
    /**
     * A null callback makes this a no-op; the message comes from the caller.
     */
    override fun invoke(msg: MessageItemUI) {
        onFavorite?.invoke(msg)
    }
}
