/*
 * Describes a processed video: its file path, its size before and after, and whether it was
 * auto-compressed.
 */
package com.telravo.app.core.media

class PreparedVideo(
    val path: String,
    val originalSize: Long,
    val finalSize: Long,
    val autoCompressed: Boolean,
)
