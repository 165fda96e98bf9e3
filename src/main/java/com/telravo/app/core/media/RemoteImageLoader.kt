/*
 * Downloads a URL and decodes the bytes into an ImageBitmap on the default dispatcher. It returns
 * null for a blank URL, an empty body, bytes that won't decode, or any exception, and debug builds
 * log each of these.
 */
package com.telravo.app.core.media

import androidx.compose.ui.graphics.ImageBitmap

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.createPlatformEngine

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val TAG = "RemoteImageLoader"

suspend fun loadRemoteImageBitmapOrNull(url: String): ImageBitmap? = withContext(Dispatchers.Default) {
    if (url.isBlank()) return@withContext null
    try {
        // Each call makes its own client, and the finally block closes it even when the request
        // throws.
        val client = HttpClient(createPlatformEngine())
        val bytes = try {
            client.get(url).body<ByteArray>()
        } finally {
            client.close()
        }
        if (bytes.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 响应为空: $url")
            return@withContext null
        }
        // Decoding is platform-specific, so null here means the bytes weren't a supported image.
        decodeImageBytesToBitmap(bytes)
            ?: run {
                if (AppConfig.App.debug) println("🟡 [$TAG] 解码失败（非图片或格式不支持）: $url")
                null
            }
    } catch (e: Exception) {
        if (AppConfig.App.debug) println("🟡 [$TAG] 下载失败: $url (${e.message})")
        null
    }
}
