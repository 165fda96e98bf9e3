/*
 * Crops the session's working bitmap to a pixel rectangle read from array entries 0 to 3 as x, y,
 * width and height.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.ui.graphics.ImageBitmap
import com.telravo.app.core.media.cropBitmap

/** 以会话当前工作图为底，按 imageRect（xPx,yPx,wPx,hPx）裁剪得到新位图。*/
internal fun cropSessionImage(session: CropSession, imageRect: IntArray): ImageBitmap? {
    val xPx = imageRect[0]; val yPx = imageRect[1]
    val wPx = imageRect[2]; val hPx = imageRect[3]
    return cropBitmap(session.working, xPx, yPx, wPx, hPx)
}
