/*
 * Handles cancellation by setting the shared completion flag, stopping progress polling and the
 * transformer, then deleting the partial output.
 */
package com.telravo.app.core.media

import androidx.media3.transformer.Transformer
import java.io.File
import kotlinx.coroutines.Job
import kotlin.jvm.internal.Ref

/**
 * 压缩被取消回调
 */
internal class ExportCancelListener(
    private val isCompleted: Ref.BooleanRef,
    private val progressJob: Job,
    private val transformer: Transformer,
    private val outputPath: String
) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        isCompleted.element = true
        progressJob.cancel()
        transformer.cancel()
        // A missing output file only makes delete return false.
        File(outputPath).delete()
    }
}
