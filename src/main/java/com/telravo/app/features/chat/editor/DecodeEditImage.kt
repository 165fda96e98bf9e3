/*
 * Supplies the editor's canvas bitmap by decoding stored baked JPEG bytes when present, and
 * otherwise the photo by its id.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.ui.graphics.ImageBitmap
import com.telravo.app.core.media.EditorImageCodec
import com.telravo.app.features.chat.widgets.picker.PhotoItem

/**
 * 解码编辑画布。优先用 [initialDoc] 已烘焙的 base，
 * 否则按 [photo] 的 id 解码原图。
 */
internal suspend fun decodeEditImage(initialDoc: ImageEditDoc, photo: PhotoItem): ImageBitmap? {
    // Non-null baked bytes skip the photo decode entirely.
    initialDoc.bakedBaseJpeg?.let { return EditorImageCodec.decodeEncoded(it) }
    return EditorImageCodec.decodeForEditing(photo.id)
}
