/*
 * Polls the transformer every 200 ms while the scope is active and no callback has set the shared
 * flag. Each poll reports progress clamped to 0–100 together with an estimated output size.
 */
package com.telravo.app.core.media

import androidx.media3.transformer.ProgressHolder
import androidx.media3.transformer.Transformer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlin.jvm.internal.Ref

/**
 * 进度轮询（协程）
 */
internal suspend fun CoroutineScope.pollProgress(
    isCompleted: Ref.BooleanRef,
    transformer: Transformer,
    progressHolder: ProgressHolder,
    originalSize: Long,
    onProgress: (CompressProgress) -> Unit
) {
    while (this.isActive && !isCompleted.element) {
        transformer.getProgress(progressHolder)
        val rawProgress = progressHolder.progress.coerceIn(0, 100)
        // 压缩中按进度估算输出大小，最多按 55% 的缩减线性估算
        val estimated = if (rawProgress > 0 && rawProgress < 100) {
            // Linear estimate: at 50% progress the ratio is 1 - 0.5 * 0.55 = 0.725, so 100 MB
            // reads as 72.5 MB.
            val estimatedRatio = 1f - (rawProgress.toFloat() / 100f) * 0.55f
            (originalSize * estimatedRatio).toLong()
        } else {
            originalSize
        }
        onProgress(CompressProgress(rawProgress.toFloat(), originalSize, estimated))
        delay(200)
    }
}
