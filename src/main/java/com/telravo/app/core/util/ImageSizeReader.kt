/*
 * Reads an image file's width and height from its header alone. It returns ImageSize.UNKNOWN for a
 * blank path, a file BitmapFactory cannot read, or any thrown exception.
 */
package com.telravo.app.core.util

import android.graphics.BitmapFactory

/**
 * Android 平台的图片真实宽高读取——用 [BitmapFactory.Options.inJustDecodeBounds] 只读
 * 头、不解码像素，避免 OOM。
 *
 * @param absolutePath 文件绝对路径
 * @return 真实 [ImageSize]；读不到任何尺寸（空字符串/非图片/损坏/读取失败）一律返回
 *   [ImageSize.UNKNOWN]。
 */
internal object ImageSizeReader {
    fun read(absolutePath: String): ImageSize {
        if (absolutePath.isBlank()) return ImageSize.UNKNOWN
        return runCatching {
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds set, no bitmap is returned and the result is ignored. Only
            // outWidth and outHeight are filled, and they stay non-positive when decoding fails.
            BitmapFactory.decodeFile(absolutePath, options)
            if (options.outWidth > 0 && options.outHeight > 0) {
                ImageSize(options.outWidth, options.outHeight)
            } else {
                ImageSize.UNKNOWN
            }
        }.getOrElse { ImageSize.UNKNOWN }
    }
}
