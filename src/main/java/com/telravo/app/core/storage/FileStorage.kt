package com.telravo.app.core.storage

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import io.ktor.utils.io.ByteWriteChannel
import io.ktor.utils.io.writeFully
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object FileStorage {

    /** Application Context：object 单例用 app context 避免持有 Activity；须在 MainActivity 中
     *  通过 [initContext] 注入。*/
    private var appContext: Context? = null

    fun initContext(context: Context) { appContext = context.applicationContext }

    /** 返回本应用私有缓存目录的**绝对路径**（`context.cacheDir.absolutePath`）。 */
    val cacheDir: String
        get() = checkNotNull(appContext) { "FileStorage.initContext() must be called in MainActivity" }
            .cacheDir.absolutePath

    fun writeBytes(absolutePath: String, bytes: ByteArray) {
        val file = File(absolutePath)
        // Creates missing parent directories first, so writing into a new subfolder does not fail.
        file.parentFile?.takeIf { !it.exists() }?.mkdirs()
        file.writeBytes(bytes)
    }

    fun exists(absolutePath: String): Boolean = File(absolutePath).exists()

    /**
     * Unlike readBytes, this throws if the file is missing or unreadable.
     */
    fun readText(absolutePath: String): String = File(absolutePath).readText()

    /**
     * best-effort 读取；文件不存在或读取失败一律回 null。
     */
    fun readBytes(absolutePath: String): ByteArray? {
        val file = File(absolutePath)
        if (!file.exists()) return null
        return runCatching { file.readBytes() }.getOrNull()
    }

    fun size(path: String): Long? {
        // SAF content:// URI / 本地文件 best-effort 取长度；content:// 查询失败回 null。
        // content:// 走 ContentResolver OpenableColumns。
        if (path.startsWith("content://")) {
            val context = appContext ?: return null
            return runCatching {
                context.contentResolver.query(Uri.parse(path), arrayOf(OpenableColumns.SIZE), null, null, null)
                    ?.use { cursor ->
                        val col = cursor.getColumnIndex(OpenableColumns.SIZE)
                        // A null cursor, missing SIZE column, empty result or null size all give
                        // null.
                        if (col >= 0 && cursor.moveToFirst() && !cursor.isNull(col)) cursor.getLong(col) else null
                    }
            }.getOrNull()
        }
        val file = fileOf(path)
        // Directories and missing paths give null, not 0.
        return if (file.isFile) file.length() else null
    }

    // 流式发送大文件：不整文件进内存，流式拷进 ByteWriteChannel。
    // path: content:// 走 ContentResolver.openInputStream（SAF URI 用系统流接口，不按文件路径解析），其余按本地文件绝对路径。
    suspend fun writeToChannel(path: String, channel: ByteWriteChannel): Long = withContext(Dispatchers.IO) {
        val input: InputStream = if (path.startsWith("content://")) {
            val context = appContext ?: error("FileStorage.initContext() must be called in MainActivity")
            context.contentResolver.openInputStream(Uri.parse(path))
                ?: error("打不开 content URI: $path")
        } else {
            FileInputStream(fileOf(path))
        }
        val buf = ByteArray(CHUNK_SIZE); var total = 0L
        input.use { src ->
            while (true) {
                val read = src.read(buf)
                // read returns -1 at end of stream, and a zero count also ends the copy.
                if (read <= 0) break
                channel.writeFully(buf, 0, read)
                total += read
            }
        }
        // The result counts bytes copied; for example, a 600 KiB file needs at least three reads
        // of up to 256 KiB and returns 614400.
        total
    }

    private const val CHUNK_SIZE = 256 * 1024

    // file:// / 绝对路径 → File（复用于 size / writeToChannel）
    private fun fileOf(path: String): File =
        if (path.startsWith("file://")) File(Uri.parse(path).path ?: path) else File(path)

    /**
     * 删除指定绝对路径；文件不存在或删除失败都不抛错。
     */
    fun delete(absolutePath: String) {
        // The boolean result of delete is discarded, so a failed delete is indistinguishable from
        // success.
        runCatching { File(absolutePath).delete() }
    }
}
