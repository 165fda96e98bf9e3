/*
 * Runs when the export succeeds. It sets the shared flag so polling stops, then measures the
 * output file and logs the size savings in debug builds. Finally it reports 100% progress and
 * resumes the waiting coroutine with the output path and both sizes.
 */
package com.telravo.app.core.media

import androidx.media3.transformer.ExportResult
import com.telravo.app.core.config.AppConfig
import java.io.File
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

/**
 * ===================== Transformer 回调 =====================
 */

/**
 * 压缩成功回调
 */
internal class ExportCompletedListener(
    private val isCompleted: Ref.BooleanRef,
    private val progressJob: Job,
    private val outputPath: String,
    private val originalSize: Long,
    private val onProgress: (CompressProgress) -> Unit,
    private val cont: CancellableContinuation<CompressResult>
) : (ExportResult) -> Unit {
    override fun invoke(exportResult: ExportResult) {
        isCompleted.element = true
        progressJob.cancel()
        val compressedSize = File(outputPath).length()
        // Example: 100 MB compressed to 40 MB gives (1 - 0.4) * 100 = 60 percent saved.
        val savingPercent = ((1f - compressedSize.toFloat() / originalSize) * 100).toInt()
        // Truncates the ratio to one decimal, so 100/40 = 2.5 becomes 25 and then 2.5;
        // coerceAtLeast(1) avoids dividing by a zero-length output.
        val ratio = (originalSize.toFloat() / compressedSize.coerceAtLeast(1) * 10).toLong() / 10f
        if (AppConfig.App.debug) {
            println("🟢 [MediaCompressor] compressVideo done: ${formatFileSize(originalSize)} → ${formatFileSize(compressedSize)} (省${savingPercent}%, ${ratio}:1)")
        }
        onProgress(CompressProgress(100f, originalSize, compressedSize))
        cont.resume(CompressResult(outputPath, originalSize, compressedSize))
    }
}
