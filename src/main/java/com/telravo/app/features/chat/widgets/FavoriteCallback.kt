/*
 * Returns a remembered lambda that forwards a message to onFavorite; it is rebuilt only when
 * onFavorite changes and does nothing if it is null.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telravo.app.features.chat.MessageItemUI

@Composable
fun FavoriteCallback(onFavorite: ((MessageItemUI) -> Unit)?): (MessageItemUI) -> Unit {
    return remember(onFavorite) { { msg -> onFavorite?.invoke(msg) } }
}
