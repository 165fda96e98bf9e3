/*
 * Holds a pixel width and height, where 0×0 means the size could not be read.
 */
package com.telravo.app.core.util

/** 图片像素宽高；读不到时为 [UNKNOWN]（0×0）。 */
data class ImageSize(val width: Int, val height: Int) {
    companion object {
        val UNKNOWN = ImageSize(0, 0)
    }
}
