/*
 * Holds the size limits and probability thresholds for image checks and turns scores into an image
 * category or a post level marker. It also writes a debug-only log line for each finished
 * detection.
 */
@file:JvmName("NsfwImageDetectorKt")

package com.telravo.app.core.nsfw

import com.telravo.app.core.config.AppConfig

/** 图片输入尺寸 */
internal const val NSFW_IMAGE_INPUT_SIZE = 224

/** 图片最大处理尺寸（用于计算降采样比例） */
internal const val NSFW_IMAGE_MAX_EDGE = 512

/** 图片分类：可疑阈值（NSFW 概率 ≥ 此值标记为可疑） */
internal const val NSFW_SUSPICIOUS_THRESHOLD = 0.5f

/** 图片分类：明确违规阈值（NSFW 概率 ≥ 此值标记为违规） */
internal const val NSFW_EXPLICIT_THRESHOLD = 0.6f

/** 帖子 NSFW 等级：中档阈值（nsfwConfidence ≥ 此值标记为"中"） */
internal const val NSFW_POST_MEDIUM_THRESHOLD = 0.1f

/** 帖子 NSFW 等级：高档阈值（nsfwConfidence ≥ 此值标记为"高"） */
internal const val NSFW_POST_HIGH_THRESHOLD = 0.4f

/**
 * 根据 NSFW 概率分类结果
 */
internal fun classifyNsfwScore(score: Float): NsfwCategory = when {
    // Tested from the highest threshold down: 0.6 or more is EXPLICIT, 0.5 up to just under 0.6 is
    // SUSPICIOUS, and anything lower is SAFE.
    score >= NSFW_EXPLICIT_THRESHOLD -> NsfwCategory.EXPLICIT
    score >= NSFW_SUSPICIOUS_THRESHOLD -> NsfwCategory.SUSPICIOUS
    else -> NsfwCategory.SAFE
}

/**
 * 将置信度分类为帖子 NSFW 等级（"高"/"中"/""）
 * @param score nsfwConfidence 置信度 0.0-1.0
 * @return 等级标记，空字符串表示安全内容
 */
internal fun classifyPostNsfwLevel(score: Float): String = when {
    // For example, 0.4 gives "高", 0.25 gives "中" and 0.05 gives "".
    score >= NSFW_POST_HIGH_THRESHOLD -> "高"
    score >= NSFW_POST_MEDIUM_THRESHOLD -> "中"
    else -> ""
}

/**
 * 从等级标记列表中取最高等级
 * "高" > "中" > "" > 其他
 */
internal fun maxNsfwLevel(levels: List<String>): String {
    if (levels.isEmpty()) return ""
    // Any "高" in the list wins wherever it sits; strings other than the two markers never raise
    // the result.
    return when {
        levels.any { it == "高" } -> "高"
        levels.any { it == "中" } -> "中"
        else -> ""
    }
}

/**
 * 图片检测日志（统一格式）
 */
internal fun logImageDetection(tag: String, result: NsfwResult, imageSize: Int) {
    if (AppConfig.App.debug) {
        // Confidence is truncated, not rounded, to three decimals: 0.98765 becomes 987, then
        // 0.987.
        println("🟢 [$tag] 图片检测完成: category=${result.category.name}, " +
                "confidence=${(result.confidence * 1000).toInt() / 1000.0}, " +
                "imageSize=${imageSize}bytes, " +
                "detail=${result.detail}")
    }
}
