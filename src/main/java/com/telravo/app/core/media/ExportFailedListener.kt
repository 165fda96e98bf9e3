/*
 * Runs when the export fails. It sets the shared completion flag, stops polling and logs in debug
 * builds, then resumes the caller with the untouched source instead of throwing.
 */
package com.telravo.app.core.media

import androidx.media3.transformer.ExportException
import com.telravo.app.core.config.AppConfig
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Job
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref

/**
 * 压缩失败回调：回退为原视频
 */
internal class ExportFailedListener(
    private val isCompleted: Ref.BooleanRef,
    private val progressJob: Job,
    private val cont: CancellableContinuation<CompressResult>,
    private val sourcePath: String,
    private val originalSize: Long
) : (ExportException) -> Unit {
    override fun invoke(exportException: ExportException) {
        isCompleted.element = true
        progressJob.cancel()
        if (AppConfig.App.debug) {
            println("🟡 [MediaCompressor] compressVideo failed: ${exportException.message}, 回退原视频")
        }
        // Both sizes are originalSize, so callers see zero savings and keep using the source path.
        cont.resume(CompressResult(sourcePath, originalSize, originalSize))
    }
}
