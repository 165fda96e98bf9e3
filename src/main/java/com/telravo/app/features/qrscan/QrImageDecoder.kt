/*
 * Turns gallery images into QR text. pickImageFromGallery opens the system picker through the
 * bound activity and copies the chosen content into the cache. decodeQrFromImage then reads that
 * file with ZXing. Decoding measures the image first, downsamples it by powers of two toward
 * screen size, and feeds the pixels to a QR-only reader. Flashlight requests are only logged. The
 * gallery and decode functions return null on cancel, missing input or when no code is found.
 */
package com.telravo.app.features.qrscan

import android.content.Context
import android.content.res.Resources
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import com.telravo.app.core.storage.FileStorage
import com.telravo.app.core.util.currentTimeMillis
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import android.graphics.BitmapFactory
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.telravo.app.core.util.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Tag used for the log calls in this file.
 */
private const val DECODER_TAG = "QrImageDecoder"

/**
 * 从本地图片文件识别二维码（ZXing）。
 * @return 二维码文本；文件不可读或未识别到二维码时返回 null
 */
suspend fun decodeQrFromImage(imagePath: String): String? = withContext(Dispatchers.Default) {
    // The first decode only fills outWidth and outHeight without allocating pixels, so the sample
    // size can be chosen before the real decode.
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(imagePath, bounds)
    // The screen's longer side, from system display metrics, is the size target for downsampling.
    val metrics = Resources.getSystem().displayMetrics
    val maxSide = maxOf(metrics.widthPixels, metrics.heightPixels)
    var sample = 1
    // The sample doubles while halving again would still reach the screen's longer side. A 4000px
    // image on a 1080px screen: 4000/2=2000≥1080 gives sample 2, then 4000/4=1000<1080 stops, so
    // it decodes at 2000px.
    while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
    val bitmap = BitmapFactory.decodeFile(imagePath, BitmapFactory.Options().apply { inSampleSize = sample })
        ?: return@withContext null
    // Pixels are copied row by row with stride equal to the width, which is the layout
    // RGBLuminanceSource expects.
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    val source = RGBLuminanceSource(bitmap.width, bitmap.height, pixels)
    // Restricting formats to QR_CODE and enabling TRY_HARDER makes the reader search harder for
    // only that format.
    val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE),
        DecodeHintType.TRY_HARDER to true,
    )
    // Only the no-code-found case becomes null; other exceptions from decode are not caught here.
    try {
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(source)), hints).text
    } catch (_: NotFoundException) {
        null
    }
}

/**
 * 闪光灯开关。相机由平台层（CameraX）持有；本构建的 CameraX 为占位接口，
 * 没有可控制的手电筒，这里只记录请求。
 */
internal fun setFlashlight(enabled: Boolean) {
    // The message is built lazily through the lambda passed to AppLogger.d.
    AppLogger.d(DECODER_TAG) { "闪光灯 enabled=$enabled camera=${QrScanService.camera}" }
}

/**
 * 打开系统相册选一张图，复制到缓存目录后返回本地路径；取消或未绑定 Activity 时返回 null。
 */
suspend fun pickImageFromGallery(): String? {
    // With no bound activity the picker cannot be registered, so the function returns null at
    // once.
    val activity = QrScanService.activity ?: return null
    // A cancelled pick resumes with a null uri, which ends the function with null.
    val uri = suspendCancellableCoroutine<Uri?> { cont ->
        var launcher: ActivityResultLauncher<String>? = null
        // A one-off launcher is registered under a fixed key. It unregisters itself before
        // resuming, so the registry does not keep the callback after use.
        launcher = activity.activityResultRegistry.register("qr_gallery_pick", ActivityResultContracts.GetContent()) { picked ->
            launcher?.unregister()
            cont.resume(picked)
        }
        // If the coroutine is cancelled before a result arrives, the launcher is unregistered as
        // well.
        cont.invokeOnCancellation { launcher?.unregister() }
        // Launched only after the cancellation hook is set, with an image MIME filter.
        launcher.launch("image/*")
    } ?: return null
    return copyImageToCache(activity, uri)
}

/** 把选中的图片复制为缓存文件，返回路径 */
internal suspend fun copyImageToCache(context: Context, uri: Uri): String? = withContext(Dispatchers.IO) {
    // The whole image is read into memory. A null input stream yields null with no file written.
    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@withContext null
    // The name includes the current time in milliseconds and always ends in .jpg, whatever the
    // source format.
    val path = "${FileStorage.cacheDir}/qr_pick_${currentTimeMillis()}.jpg"
    FileStorage.writeBytes(path, bytes)
    path
}
