/*
 * Decodes a local image file into a Compose ImageBitmap for display, returning null instead of
 * throwing when the path, file or data is unusable.
 */
package com.telravo.app.core.media

import android.graphics.BitmapFactory
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger
import java.io.File

private const val TAG = "LocalImageLoader"

/**
 * Decoding runs synchronously during composition, once per photoId. The state is not updated
 * afterwards, and a new photoId triggers a fresh load.
 */
@Composable
fun rememberLocalImageBitmap(photoId: String): State<ImageBitmap?> =
    remember(photoId) { mutableStateOf(loadFromFile(photoId)) }

private fun loadFromFile(path: String): ImageBitmap? {
    // Only absolute paths starting with "/" are read; empty or relative ids yield null with no
    // logging.
    if (path.isEmpty() || !path.startsWith("/")) return null
    return try {
        val file = File(path)
        if (!file.exists() || file.length() <= 0L) {
            if (AppConfig.App.debug) {
                println("🟡 [LocalImageLoader] 文件不存在或为空: $path")
            }
            return null
        }
        val decoded = BitmapFactory.decodeFile(path)
        if (decoded == null) {
            if (AppConfig.App.debug) {
                println("🟡 [LocalImageLoader] 解码失败 (可能非 JPEG): $path")
            }
            return null
        }
        decoded.asImageBitmap()
    } catch (e: Exception) {
        AppLogger.e(TAG, "图片加载异常: $path", e)
        null
    }
}
