/*
 * Produces the preview image for one edited item, preferring the document's stored baked JPEG
 * bytes over decoding the item itself.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.ui.graphics.ImageBitmap

import com.telravo.app.core.media.EditorImageCodec

/** Load preview bitmap for an edited item (baked base first, else decoded from the item). */
internal suspend fun loadEditedDocPreview(
    doc: ImageEditDoc,
    itemId: String,
): ImageBitmap? {
    // Because of the early return, the item is never decoded when baked bytes exist, and a null
    // from decodeEncoded is returned without fallback.
    doc.bakedBaseJpeg?.let { return EditorImageCodec.decodeEncoded(it) }
    return EditorImageCodec.decodeForEditing(itemId)
}
