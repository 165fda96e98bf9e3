/*
 * Decodes the whole byte array with BitmapFactory on Android; a null bitmap and a thrown exception
 * both give null.
 */
package com.telravo.app.core.media

import android.graphics.BitmapFactory

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.telravo.app.core.config.AppConfig

private const val TAG = "RemoteImageLoader"

fun decodeImageBytesToBitmap(bytes: ByteArray): ImageBitmap? =
    try {
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
    } catch (e: Exception) {
        if (AppConfig.App.debug) println("🟡 [$TAG] BitmapFactory 解码异常: ${e.message}")
        null
    }
