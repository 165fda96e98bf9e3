/*
 * Keeps the single current full-screen media preview request in a StateFlow; each show call
 * replaces it with a new request under the next id, and dismiss sets it back to null.
 */
package com.telravo.app.features.chat.preview

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 全局媒体预览入口：页面调用 show*，由 [MediaPreviewHost] 在根部渲染全屏预览。
 * 每次请求带递增 id，同一地址连续打开也会被当作新请求。
 */
object MediaPreviewController {
    private val _state = MutableStateFlow<MediaPreviewRequest?>(null)
    val state: StateFlow<MediaPreviewRequest?> = _state.asStateFlow()
    private var nextId = 0L

    fun showImage(url: String) {
        _state.value = MediaPreviewRequest.Image(id = ++nextId, url = url, images = listOf(url))
    }

    fun showImages(images: List<String>, startIndex: Int) {
        // Required: with no images lastIndex is -1, and coerceIn(0, -1) would throw.
        if (images.isEmpty()) return
        // E.g. three images with startIndex 5 open index 2.
        val index = startIndex.coerceIn(0, images.lastIndex)
        _state.value = MediaPreviewRequest.Image(++nextId, images[index], images, index)
    }

    fun showVideo(source: String) {
        _state.value = MediaPreviewRequest.Video(id = ++nextId, source = source)
    }

    fun dismiss() {
        _state.value = null
    }
}
