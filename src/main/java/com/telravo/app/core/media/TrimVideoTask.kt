/*
 * Runs MediaCompressor.transmuxTrim inside runCatching, so any exception becomes a failed Result;
 * outputPath must be non-null when transmux is called.
 */
package com.telravo.app.core.media

import android.content.Context

/**
 * 按 [maxDurationMs] 截取视频并转封装到 [outputPath]，结果包装为 [Result]。
 */
internal class TrimVideoTask(
    private val ctx: Context,
    private val sourcePath: String,
    private val maxDurationMs: Long,
    private val outputPath: String?,
) {
    fun transmux(): Result<Unit> = runCatching {
        MediaCompressor.transmuxTrim(ctx, sourcePath, maxDurationMs, outputPath!!)
    }
}
