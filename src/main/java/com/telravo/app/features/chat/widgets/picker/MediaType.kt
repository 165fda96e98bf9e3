package com.telravo.app.features.chat.widgets.picker

/**
 * 多媒体 Picker — 媒体类型。
 */
enum class MediaType {
    /**
     * Default for PhotoItem.mediaType when none is given.
     */
    IMAGE,
    VIDEO
}
