/*
 * Describes one piece of content to check. It carries the payload field that matches its content
 * type, and each companion builder sets only that field. Equality and hashing compare the image
 * bytes by content, so two requests holding identical bytes are equal.
 */
package com.telravo.app.core.nsfw

/**
 * Request model for NSFW content check.
 */
data class NsfwCheckRequest(
    val contentType: NsfwContentType,
    val text: String? = null,
    val imageBytes: ByteArray? = null,
    val videoPath: String? = null,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NsfwCheckRequest) return false
        // Generated data-class equality compares arrays by identity, so contentEquals is used for
        // the bytes. It also treats two null arrays as equal.
        return contentType == other.contentType &&
            text == other.text &&
            imageBytes.contentEquals(other.imageBytes) &&
            videoPath == other.videoPath
    }

    override fun hashCode(): Int {
        var result = contentType.hashCode()
        result = 31 * result + (text?.hashCode() ?: 0)
        result = 31 * result + (imageBytes?.contentHashCode() ?: 0)
        result = 31 * result + (videoPath?.hashCode() ?: 0)
        return result
    }

    companion object {
        fun text(content: String) = NsfwCheckRequest(
            contentType = NsfwContentType.TEXT,
            text = content,
        )
        fun image(bytes: ByteArray) = NsfwCheckRequest(
            contentType = NsfwContentType.IMAGE,
            imageBytes = bytes,
        )
        fun video(path: String) = NsfwCheckRequest(
            contentType = NsfwContentType.VIDEO,
            videoPath = path,
        )
    }
}
