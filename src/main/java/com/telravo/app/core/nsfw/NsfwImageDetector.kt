/*
 * Runs an on-device TensorFlow Lite classifier over encoded image bytes and returns an NsfwResult.
 * initContext must supply a Context before initialize can map the model from assets and build the
 * interpreter. detect then decodes, downsamples and scales the image to 224×224, packs it as
 * mean-subtracted BGR floats, and runs inference while holding the object's lock. close takes the
 * same lock to release the interpreter, and each failure path in detect yields an error-flagged
 * EXPLICIT result rather than a safe one.
 */
package com.telravo.app.core.nsfw

import android.content.Context
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.crash.BuglyReporter
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.tensorflow.lite.Interpreter

/**
 * 图片 NSFW 本地检测器（Android 实现，TFLite 推理）
 *
 * 模型输入：224×224 图片，BGR 顺序并减去均值的 float 数据
 * 模型输出：2 维概率数组 [safe_prob, nsfw_prob]
 *
 * 使用方式：
 *   NsfwImageDetector.initialize()
 *   NsfwImageDetector.detect(bytes)
 *   NsfwImageDetector.close()
 */
object NsfwImageDetector {

    private const val TAG = "NsfwImageDetector"

    /**
     * Set by initialize and cleared by close under the object lock; detect reads it once and works
     * on that snapshot.
     */
    private var interpreter: Interpreter? = null
    /**
     * Stops initialize from building a second interpreter; detect needs both this flag and a
     * non-null interpreter.
     */
    private var modelLoaded = false

    /** 模型文件名（放在 assets 下） */
    private const val MODEL_FILE = "nsfw_model.tflite"

    /** 应用 Context 引用（延迟初始化） */
    private var appContext: Context? = null

    /** 判断模型是否已就绪 */
    fun isReady(): Boolean = modelLoaded && interpreter != null

    /** 注入应用 Context */
    fun initContext(context: Context) {
        appContext = context.applicationContext
    }

    /** 加载 TFLite 模型 */
    fun initialize() {
        // After a successful load, later calls return at once; after a failure the flag stays
        // false, so a later call retries.
        if (modelLoaded) return

        try {
            // If initContext has not run, loading is skipped and every detect call returns a
            // failure result.
            val ctx = appContext ?: run {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] Context 未初始化，跳过模型加载")
                }
                return
            }

            val modelBuffer = loadModelFile(ctx.assets)
            if (modelBuffer == null) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 模型文件未找到: $MODEL_FILE，请先运行 scripts/prepare_nsfw_model.py")
                }
                return
            }

            val options = Interpreter.Options().apply {
                setNumThreads(2)
                // 启用 XNNPACK 加速（如果可用）
                setUseXNNPACK(true)
            }

            interpreter = Interpreter(modelBuffer, options)
            // Set only after the constructor succeeds, so a throwing constructor leaves the
            // detector not ready.
            modelLoaded = true

            if (AppConfig.App.debug) {
                println("🟢 [$TAG] TFLite 模型加载成功: $MODEL_FILE")
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] 模型加载失败: ${e.message}")
            }
            modelLoaded = false
        }
    }

    /**
     * 检测图片是否违规
     * @param imageBytes 原始图片字节（JPEG/PNG 格式）
     * @return NsfwResult
     */
    suspend fun detect(imageBytes: ByteArray): NsfwResult = withContext(Dispatchers.IO) {
        // Snapshot taken so the locked block below can tell whether close replaced the interpreter
        // after this readiness check.
        val currentInterpreter = interpreter
        if (!modelLoaded || currentInterpreter == null) {
            return@withContext failure("模型未就绪")
        }

        try {
            // 1. 图片预处理：解码并缩放到 224×224
            val bitmap = decodeAndResize(imageBytes)
                ?: return@withContext failure("图片解码失败")

            // 2. BGR 均值减法并转为 ByteBuffer
            val inputBuffer = bitmapToFloatBuffer(bitmap)
            // The pixels are already copied into the direct buffer, so the bitmap can be freed
            // before inference.
            bitmap.recycle()

            // 3. 推理
            val output = Array(1) { FloatArray(2) }  // [safe, nsfw]
            // Holding the lock across run stops close from releasing the interpreter
            // mid-inference; if close ran after the snapshot, the identity check returns a failure
            // instead.
            synchronized(this@NsfwImageDetector) {
                if (interpreter !== currentInterpreter) return@withContext failure("模型未就绪")
                currentInterpreter.run(inputBuffer, output)
            }

            val safeProb = output[0][0]
            val nsfwProb = output[0][1]

            val category = classifyNsfwScore(nsfwProb)
            val detail = "nsfw=%.4f, safe=%.4f".format(nsfwProb, safeProb)

            val nsfwResult = NsfwResult(
                category = category,
                confidence = nsfwProb,
                detail = detail
            )
            logImageDetection(TAG, nsfwResult, imageBytes.size)
            nsfwResult
        } catch (e: Exception) {
            // Exceptions from preprocessing or inference become the same fail-close result, so
            // callers get a result instead of an exception.
            failure("推理异常: ${e.message}")
        }
    }

    /** 释放模型资源 */
    fun close() {
        // Shares detect's lock, so an inference already in progress finishes before the
        // interpreter is closed.
        synchronized(this) {
            interpreter?.close()
            interpreter = null
            modelLoaded = false
        }
        if (AppConfig.App.debug) {
            println("🟢 [$TAG] 模型已释放")
        }
    }

    // ========== 私有方法 ==========

    /** 失败时返回 Fail-Close */
    private fun failure(reason: String): NsfwResult {
        if (AppConfig.App.debug) {
            println("🟡 [$TAG] $reason")
        }
        // runCatching keeps an error in the reporter from turning the failure result into a thrown
        // exception.
        runCatching { BuglyReporter.reportCaughtException(IllegalStateException("Android NSFW 图片: $reason")) }
        // Reported as EXPLICIT with confidence 1 and error set, so a caller acting on the category
        // blocks the image instead of passing it.
        return NsfwResult(
            category = NsfwCategory.EXPLICIT,
            confidence = 1f,
            detail = "Android 图片检测失败: $reason",
            error = true
        )
    }

    /** 从 assets 读取 TFLite 模型文件 */
    private fun loadModelFile(assets: AssetManager): MappedByteBuffer? {
        return try {
            // openFd works only on assets stored uncompressed; that case and a missing file both
            // throw and end as null. The mapping starts at startOffset inside the package file and
            // stays valid after the channel and stream close.
            assets.openFd(MODEL_FILE).use { fileDescriptor ->
                FileInputStream(fileDescriptor.fileDescriptor).use { inputStream ->
                    val fileChannel = inputStream.channel
                    fileChannel.map(
                        FileChannel.MapMode.READ_ONLY,
                        fileDescriptor.startOffset,
                        fileDescriptor.declaredLength
                    )
                }
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] 读取模型文件失败: ${e.message}")
            }
            null
        }
    }

    /**
     * 解码图片并缩放到目标尺寸（224×224）
     * 使用 inSampleSize 初步降采样，再精确缩放
     */
    private fun decodeAndResize(bytes: ByteArray): Bitmap? {
        return try {
            // 先获取图片尺寸
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds only the dimensions are read; unreadable bytes leave them
            // non-positive, which returns null below.
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
            val width = options.outWidth
            val height = options.outHeight
            if (width <= 0 || height <= 0) return null

            // 计算缩放比例
            val maxEdge = NSFW_IMAGE_MAX_EDGE.toFloat()
            // For a 4000×3000 image this is min(0.128, 0.171, 1) = 0.128.
            val scaleFactor = minOf(
                maxEdge / width,
                maxEdge / height,
                1f  // 不放大
            )

            // 使用 inSampleSize 先降到接近目标尺寸
            var sampleSize = 1
            // Finds the largest power of two not above the integer part of 1/scaleFactor: 1/0.128
            // = 7.81 gives 7, so sampleSize goes 1, 2, 4 and decodes about 1000×750. Images within
            // 512 px keep 1.
            while (sampleSize * 2 <= (1f / scaleFactor).toInt()) {
                sampleSize *= 2
            }

            // 初降采样
            val sampledOptions = BitmapFactory.Options().apply {
                inSampleSize = sampleSize
            }
            // The sampled bitmap is then stretched to exactly 224×224 without keeping its aspect
            // ratio; smaller images are enlarged by that step.
            val sampledBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, sampledOptions)
                ?: return null

            // 精确缩放到 224×224
            val finalBitmap = Bitmap.createScaledBitmap(
                sampledBitmap,
                NSFW_IMAGE_INPUT_SIZE,
                NSFW_IMAGE_INPUT_SIZE,
                true
            )
            // createScaledBitmap returns the source itself when the size already matches, and
            // recycling it then would free the bitmap being returned.
            if (finalBitmap != sampledBitmap) sampledBitmap.recycle()

            finalBitmap
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [$TAG] 图片解码失败: ${e.message}")
            }
            null
        }
    }

    /**
     * 将 Bitmap 转为 TFLite 输入格式 ByteBuffer
     * 格式：BGR 顺序减去均值，形状 [1, 224, 224, 3]
     */
    private fun bitmapToFloatBuffer(bitmap: Bitmap): ByteBuffer {
        val size = NSFW_IMAGE_INPUT_SIZE * NSFW_IMAGE_INPUT_SIZE * 3
        // 224×224×3 = 150528 floats, 602112 bytes, in native byte order because the interpreter
        // reads raw floats.
        val buffer = ByteBuffer.allocateDirect(size * 4)  // 每个 float 占 4 字节
        buffer.order(ByteOrder.nativeOrder())

        val pixels = IntArray(NSFW_IMAGE_INPUT_SIZE * NSFW_IMAGE_INPUT_SIZE)
        // Pixels arrive as packed ARGB ints row by row; the bitmap is 224 wide here, so the stride
        // equals the width.
        bitmap.getPixels(pixels, 0, NSFW_IMAGE_INPUT_SIZE, 0, 0, NSFW_IMAGE_INPUT_SIZE, NSFW_IMAGE_INPUT_SIZE)

        // BGR 格式 + 均值减法
        val mean = floatArrayOf(104f, 117f, 123f) // BGR 均值
        // Alpha is dropped. For 0xFF8040C0, R is 128, G 64 and B 192, written as 88, -53 and 5 in
        // BGR order.
        for (pixel in pixels) {
            val red = (pixel shr 16) and 0xFF    // R
            val green = (pixel shr 8) and 0xFF   // G
            val blue = pixel and 0xFF            // B
            // BGR 顺序 + 均值减法
            buffer.putFloat(blue.toFloat() - mean[0])
            buffer.putFloat(green.toFloat() - mean[1])
            buffer.putFloat(red.toFloat() - mean[2])
        }

        // Moves the position back to 0 after the puts, so the interpreter reads the buffer from
        // its start.
        buffer.rewind()
        return buffer
    }
}
