/*
 * Saves an image into the device's shared Pictures/Paopao collection, either downloading it from a
 * URL or taking bytes already in memory. Both public suspend functions run on the IO dispatcher
 * and reject empty or undecodable data. They then get a Context from SaveImageService and branch
 * on SDK level: Android 10 and later use saveToMediaStore, older versions use saveToLegacy. Every
 * path returns a Boolean, and exceptions are logged and turned into false instead of being thrown.
 */
package com.telravo.app.features.chat.preview

import android.content.ContentValues
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.createPlatformEngine
import com.telravo.app.core.util.AppLogger
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The result is whatever the chosen save helper returns; each early exit returns false from the
 * withContext block.
 */
suspend fun saveImageToGallery(imageUrl: String): Boolean = withContext(Dispatchers.IO) {
    try {
        // 1. 下载图片
        val client = HttpClient(createPlatformEngine())
        val response = client.get(imageUrl)
        // The whole response body is read into memory before any check, and the client is created
        // for this call and closed after reading.
        val bytes: ByteArray = response.body()
        client.close()

        if (bytes.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [SaveImage] 下载图片为空: $imageUrl")
            return@withContext false
        }

        // 2. 验证是有效图片
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = false }
        // Decoding the full bitmap only checks that the bytes are valid; if BitmapFactory returns
        // null, the data is not a recognised image and nothing is written.
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: run {
                if (AppConfig.App.debug) println("🟡 [SaveImage] 图片解码失败: $imageUrl")
                return@withContext false
            }

        // 3. 获取 Context
        val context = SaveImageService.context ?: run {
            // Without a Context there is no ContentResolver, so the save stops here.
            if (AppConfig.App.debug) println("🟡 [SaveImage] 无法获取 Context")
            return@withContext false
        }

        // API level Q uses scoped storage, where writes go through MediaStore with RELATIVE_PATH;
        // older levels write a file directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ 使用 MediaStore
            saveToMediaStore(context, bytes)
        } else {
            // Android 9 及以下使用传统方式
            saveToLegacy(context, bytes)
        }
    } catch (e: Exception) {
        AppLogger.e("SaveImage", "保存图片失败: ${e.message}", e)
        false
    }
}

/**
 * The default name adds the current epoch milliseconds, so two saves in the same millisecond would
 * get the same name.
 */
private fun saveToMediaStore(context: android.content.Context, bytes: ByteArray, displayName: String = "paopao_${System.currentTimeMillis()}.jpg"): Boolean {
    val contentValues = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Paopao")
        // IS_PENDING set to 1 hides the new entry from other apps until its bytes are written; it
        // is cleared after the write.
        put(MediaStore.Images.Media.IS_PENDING, 1)
    }

    val resolver = context.contentResolver
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)
    if (uri == null) {
        if (AppConfig.App.debug) println("🟡 [SaveImage] MediaStore insert 返回 null")
        return false
    }

    return try {
        // use closes the stream before the pending flag is cleared.
        resolver.openOutputStream(uri)?.use { outputStream ->
            outputStream.write(bytes)
        }

        contentValues.clear()
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 0)
        resolver.update(uri, contentValues, null, null)

        if (AppConfig.App.debug) println("🟢 [SaveImage] 图片已保存到相册: $uri")
        true
    } catch (e: Exception) {
        // On any failure after the insert, the half-created row is removed so no empty pending
        // entry is left behind.
        resolver.delete(uri, null, null)
        AppLogger.e("SaveImage", "写入 MediaStore 失败: ${e.message}", e)
        false
    }
}

/**
 * The suppression covers getExternalStoragePublicDirectory and the DATA column, which are
 * deprecated on newer API levels.
 */
@Suppress("DEPRECATION")
private fun saveToLegacy(
    context: android.content.Context,
    bytes: ByteArray,
    displayName: String = "paopao_${System.currentTimeMillis()}.jpg"
): Boolean {
    return try {
        val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        val paopaoDir = File(picturesDir, "Paopao")
        // mkdirs also creates any missing parents; its result is not checked, so a failure shows
        // up as an exception from FileOutputStream.
        if (!paopaoDir.exists()) paopaoDir.mkdirs()

        val imageFile = File(paopaoDir, displayName)
        FileOutputStream(imageFile).use { it.write(bytes) }

        val contentValues = ContentValues().apply {
            put(MediaStore.Images.Media.DATA, imageFile.absolutePath)
            put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        }
        // Registering the absolute path with MediaStore makes the file visible to gallery apps;
        // the returned URI is not used.
        context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues)

        if (AppConfig.App.debug) println("🟢 [SaveImage] 图片已保存到: ${imageFile.absolutePath}")
        true
    } catch (e: Exception) {
        AppLogger.e("SaveImage", "Legacy 保存失败: ${e.message}", e)
        false
    }
}

/**
 * Runs the same checks and SDK branch as saveImageToGallery, but for bytes already in memory.
 */
suspend fun saveImageBytesToGallery(bytes: ByteArray, fileName: String): Boolean = withContext(Dispatchers.IO) {
    try {
        if (bytes.isEmpty()) {
            if (AppConfig.App.debug) println("🟡 [SaveImage] 图片数据为空")
            return@withContext false
        }

        val options = BitmapFactory.Options().apply { inJustDecodeBounds = false }
        val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            ?: run {
                if (AppConfig.App.debug) println("🟡 [SaveImage] 图片解码失败")
                return@withContext false
            }

        val context = SaveImageService.context ?: run {
            if (AppConfig.App.debug) println("🟡 [SaveImage] 无法获取 Context")
            return@withContext false
        }

        // The caller's name gets a timestamp suffix, e.g. fileName "photo" becomes
        // photo_<millis>.png, and replaces the helpers' default name.
        val finalName = "${fileName}_${System.currentTimeMillis()}.png"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            saveToMediaStore(context, bytes, finalName)
        } else {
            saveToLegacy(context, bytes, finalName)
        }
    } catch (e: Exception) {
        AppLogger.e("SaveImage", "保存图片失败: ${e.message}", e)
        false
    }
}
