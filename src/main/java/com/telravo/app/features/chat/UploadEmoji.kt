/*
 * Uploads a picked photo item as an emoji using ChatScreen's handler.
 */
package com.telravo.app.features.chat

import com.telravo.app.features.chat.widgets.picker.PhotoItem

internal suspend fun ChatScreen.uploadEmoji(item: PhotoItem) {
    handleEmojiUpload(item)
}
