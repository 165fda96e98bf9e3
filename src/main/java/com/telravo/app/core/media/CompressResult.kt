/*
 * Describes a finished compression and derives its size ratio and the percentage saved.
 */
package com.telravo.app.core.media

import kotlin.ranges.coerceIn

/**
 * Example: 1000 bytes compressed to 250 gives ratio 4.0 and savedPercent 75. A larger output
 * clamps savedPercent to 0.
 */
data class CompressResult(
    val outputPath: String,
    val originalSize: Long,
    val compressedSize: Long,
    /** 压缩前图片像素宽度 */
    val originalWidth: Int = 0,
    /** 压缩前图片像素高度 */
    val originalHeight: Int = 0,
    /** 压缩后图片像素宽度 */
    val compressedWidth: Int = 0,
    /** 压缩后图片像素高度 */
    val compressedHeight: Int = 0,
) {
    /** 压缩比（originalSize / compressedSize），compressedSize 为 0 时返回 1f */
    val ratio: Float get() = if (compressedSize > 0) originalSize.toFloat() / compressedSize else 1f

    /** 节省百分比（0-99） */
    val savedPercent: Int
        get() = if (originalSize > 0 && compressedSize > 0) {
            ((1f - compressedSize.toFloat() / originalSize) * 100).toInt().coerceIn(0, 99)
        } else 0
}
