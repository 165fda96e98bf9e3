package com.telravo.app.features.chat.widgets.picker

import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ExifInterface
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.lang.ref.WeakReference

/**
 * 拍相机归一化的最长边上限。
 */
private const val CAMERA_NORMALIZE_MAX_EDGE = 3000

/**
 * 相机拍照 / 录像服务（Android）。
 * 相机应用写入 MediaStore 的临时条目，拿到结果后拷到应用缓存目录并删除该条目，返回本地路径。
 */
object PhotoPickerService {
    private var activityRef: WeakReference<ComponentActivity>? = null

    /** 应用 Context，bindActivity 之前为 null。 */
    var appContext: Context? = null
        private set

    private var takePicture: ActivityResultLauncher<Uri>? = null
    private var captureVideo: ActivityResultLauncher<Uri>? = null
    private var pending: CompletableDeferred<Boolean>? = null

    fun bindActivity(activity: ComponentActivity) {
        activityRef = WeakReference(activity)
        appContext = activity.applicationContext
        val registry = activity.activityResultRegistry
        takePicture = registry.register("photo_picker_take_picture", ActivityResultContracts.TakePicture()) {
            pending?.complete(it)
        }
        captureVideo = registry.register("photo_picker_capture_video", ActivityResultContracts.CaptureVideo()) {
            pending?.complete(it)
        }
    }

    /** 拍照，返回归一化后的 JPEG 本地路径；取消或失败返回 null。 */
    suspend fun launchCamera(): String? {
        val ctx = appContext ?: return null
        val uri = insertPending(ctx, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/jpeg") ?: return null
        val ok = launch(takePicture, uri)
        return withContext(Dispatchers.IO) {
            try {
                if (!ok) return@withContext null
                val out = File(ctx.cacheDir, "camera_${System.currentTimeMillis()}.jpg")
                if (!copyTo(ctx, uri, out)) return@withContext null
                normalize(out)
                out.absolutePath
            } finally {
                runCatching { ctx.contentResolver.delete(uri, null, null) }
            }
        }
    }

    /** 录像，返回视频路径、首帧快照路径与时长；取消或失败返回 null。 */
    suspend fun launchVideoCamera(): VideoCaptureResult? {
        val ctx = appContext ?: return null
        val uri = insertPending(ctx, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4") ?: return null
        val ok = launch(captureVideo, uri)
        return withContext(Dispatchers.IO) {
            try {
                if (!ok) return@withContext null
                val now = System.currentTimeMillis()
                val video = File(ctx.cacheDir, "camera_$now.mp4")
                if (!copyTo(ctx, uri, video)) return@withContext null
                val retriever = MediaMetadataRetriever()
                try {
                    retriever.setDataSource(video.absolutePath)
                    val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLongOrNull() ?: 0L
                    val snapshot = File(ctx.cacheDir, "camera_${now}_snapshot.jpg")
                    retriever.getFrameAtTime(0)?.let { frame ->
                        snapshot.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, 85, it) }
                    }
                    VideoCaptureResult(video.absolutePath, if (snapshot.exists()) snapshot.absolutePath else "", duration)
                } finally {
                    retriever.release()
                }
            } finally {
                runCatching { ctx.contentResolver.delete(uri, null, null) }
            }
        }
    }

    private suspend fun launch(launcher: ActivityResultLauncher<Uri>?, uri: Uri): Boolean {
        val l = launcher ?: return false
        val deferred = CompletableDeferred<Boolean>()
        pending = deferred
        return try {
            withContext(Dispatchers.Main) { l.launch(uri) }
            deferred.await()
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [PhotoPicker] 启动相机失败: ${e.message}")
            false
        }
    }

    private fun insertPending(ctx: Context, collection: Uri, mime: String): Uri? = runCatching {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, "capture_${System.currentTimeMillis()}")
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
        }
        ctx.contentResolver.insert(collection, values)
    }.getOrNull()

    private fun copyTo(ctx: Context, uri: Uri, out: File): Boolean = runCatching {
        ctx.contentResolver.openInputStream(uri)?.use { input -> out.outputStream().use { input.copyTo(it) } }
        out.length() > 0
    }.getOrDefault(false)

    /** 最长边超过 [CAMERA_NORMALIZE_MAX_EDGE] 时按 2 的幂降采样后重写，保留原图的 EXIF 方向标记。 */
    private fun normalize(file: File) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > CAMERA_NORMALIZE_MAX_EDGE) sample *= 2
        if (sample == 1) return
        val bmp = BitmapFactory.decodeFile(file.absolutePath, BitmapFactory.Options().apply { inSampleSize = sample }) ?: return
        val orientation = ExifInterface(file.absolutePath).getAttribute(ExifInterface.TAG_ORIENTATION)
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // 重编码不带 EXIF，像素也未旋转：写回方向标记，竖拍照片才不会横着发出去
        orientation?.let { ExifInterface(file.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, it); saveAttributes() } }
    }
}
