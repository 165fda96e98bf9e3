/*
 * Requests for the preview host: images with a start page, or url alone when images is empty, or
 * one video.
 */
package com.telravo.app.features.chat.preview

sealed interface MediaPreviewRequest {
    val id: Long

    data class Image(
        override val id: Long,
        val url: String,
        val images: List<String> = emptyList(),
        val startIndex: Int = 0,
    ) : MediaPreviewRequest

    data class Video(
        override val id: Long,
        val source: String,
    ) : MediaPreviewRequest
}
