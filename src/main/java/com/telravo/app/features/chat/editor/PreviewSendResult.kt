/*
 * Groups what a send yields: unedited image items, edited images as bytes, and videos.
 */
package com.telravo.app.features.chat.editor

import com.telravo.app.features.chat.widgets.picker.PhotoItem

data class PreviewSendResult(
    val uneditedImages: List<PhotoItem>,
    val editedImages: List<ByteArray>,
    val videos: List<PhotoItem>
)
