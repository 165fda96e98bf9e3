/*
 * One compression progress update; done once percent reaches 100.
 */
package com.telravo.app.core.media

/** 压缩进度（0-100）。[isDone]=true 表示结束。 */
data class CompressProgress(
    val percent: Float,
    val originalSize: Long,
    val compressedSize: Long,
) {
    val isDone get() = percent >= 100f
}
