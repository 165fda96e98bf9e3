/*
 * Groups what a send yields: unedited image items, edited images as bytes, and videos.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontFamily
import com.telravo.app.features.chat.widgets.picker.MediaType

import com.telravo.app.features.chat.widgets.picker.PhotoItem

data class PreviewSendResult(
    val uneditedImages: List<PhotoItem>,
    val editedImages: List<ByteArray>,
    val videos: List<PhotoItem>
)

/**
 * 把预览里的选择分成三组：视频、未编辑的图片、编辑过的图片（底图 + 操作重新渲染成 JPEG）。
 * 所有项带上「原图」开关；返回结果与渲染失败的张数。
 */
internal suspend fun buildPreviewSendResult(
    items: List<PhotoItem>,
    docs: Map<Int, ImageEditDoc>,
    isOriginal: Boolean,
    measurer: TextMeasurer,
    fontFamily: FontFamily,
): Pair<PreviewSendResult, Int> {
    val unedited = mutableListOf<PhotoItem>()
    val edited = mutableListOf<ByteArray>()
    val videos = mutableListOf<PhotoItem>()
    var failed = 0
    items.forEachIndexed { index, item ->
        val doc = docs[index]
        when {
            item.mediaType == MediaType.VIDEO -> videos += item.copy(isOriginal = isOriginal)
            doc == null || !doc.hasEdits -> unedited += item.copy(isOriginal = isOriginal)
            else -> {
                val bytes = decodeEditImage(doc, item)?.let { exportEditedImageJpeg(it, doc.ops, measurer, fontFamily) }
                if (bytes != null) edited += bytes else failed++
            }
        }
    }
    return PreviewSendResult(unedited, edited, videos) to failed
}
