package com.telravo.app.core.nsfw

import com.telravo.app.core.config.AppConfig
import kotlin.math.roundToLong
import kotlin.text.padStart

// ─── 常量 ─────────────────────────────────────────────────────

const val VIDEO_FRAME_COUNT = 10          // 从视频中提取的帧数

// ─── 结果聚合 ─────────────────────────────────────────────────

/**
 * 聚合多帧检测结果（取最大 NSFW 分数）
 */
fun aggregateVideoResults(frameResults: List<NsfwResult>): NsfwResult {
    // A video with no frames is treated as explicit and blocked, so it can never pass as safe.
    if (frameResults.isEmpty()) {
        return NsfwResult(
            category   = NsfwCategory.EXPLICIT,
            confidence = 1.0f,
            detail     = "无有效帧",
            isBlocked  = true,
        )
    }

    val validFrames   = frameResults.filter { !it.error }
    // If every frame failed, the first error result is returned unchanged.
    if (validFrames.isEmpty()) return frameResults.first()

    val errorCount = frameResults.size - validFrames.size
    // The single highest-scoring frame decides the whole video, so one flagged frame is enough.
    val maxResult  = validFrames.maxByOrNull { it.confidence } ?: validFrames.first()

    val maxConf = maxResult.confidence
    if (AppConfig.App.debug) {
        println("🟢 [NsfwVideo] 视频检测完成: frames=${frameResults.size}, maxConf=${maxConf.toDouble().formatDec(4)}, category=${maxResult.category.name}")
    }

    val category = classifyNsfwScore(maxConf)
    return NsfwResult(
        category   = category,
        confidence = maxConf,
        detail     = "视频检测(${validFrames.size}帧" + (if (errorCount > 0) "，$errorCount 帧失败" else "") + "), max_nsfw=${maxConf.toDouble().formatDec(4)}",
    )
}

/** 将 Double 格式化到固定小数位 */
private fun Double.formatDec(digits: Int): String {
    // For example, 0.98766 at 4 digits becomes 9876.6, which rounds to 9877 and prints "0.9877".
    // With 0.0042, the fraction 42 is padded to "0.0042".
    val factor = Math.pow(10.0, digits.toDouble())
    val rounded = (this * factor).roundToLong() / factor
    val intPart = rounded.toLong()
    val fracPart = ((rounded - intPart) * factor).roundToLong()
    return "$intPart." + fracPart.toString().padStart(digits, '0')
}
