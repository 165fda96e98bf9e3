/*
 * Reads a picked photo's whole contents into memory on the IO dispatcher. It turns the id into a
 * Uri and opens it through the bound app context's content resolver.
 */
package com.telravo.app.features.chat.widgets.picker

import android.net.Uri
import com.telravo.app.core.config.AppConfig
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 通过 contentResolver.openInputStream 读取照片字节。
 */
object PhotoBytesLoader {

    suspend fun loadBytes(photoId: String): ByteArray? = withContext(Dispatchers.IO) {
        // Returns null when no app context has been bound yet.
        val context = PhotoPickerService.appContext ?: run {
            if (AppConfig.App.debug) println("🟡 [PhotoBytesLoader] appContext 未绑定")
            return@withContext null
        }

        runCatching {
            val uri = if (photoId.startsWith("content://") || photoId.startsWith("file://")) {
                Uri.parse(photoId)
            } else if (photoId.startsWith("/")) {
                Uri.fromFile(File(photoId))
            } else {
                Uri.parse(photoId)
            }
            // A null stream or any thrown error yields null, and use closes the stream after
            // reading.
            context.contentResolver.openInputStream(uri)?.use { stream ->
                stream.readBytes()
            }
        }.onFailure { error ->
            if (AppConfig.App.debug) {
                println("🟡 [PhotoBytesLoader] 读取失败: id=$photoId err=${error.message}")
            }
        }.getOrNull()
    }
}
