/*
 * Derives a circle post's display type, a short time string and an avatar color; every function
 * reads only its argument.
 */
package com.telravo.app.features.bubblecircle

import com.telravo.app.api.model.CirclePostItem

// ── CirclePostItem → 显示扩展 ─────────────────────────────

/** 从 API 动态数据推断显示类型（优先级：video > image > text） */
fun CirclePostItem.displayType(): PostType = when {
    videos.isNotEmpty() -> PostType.VIDEO
    images.isNotEmpty() -> PostType.IMAGE
    else -> PostType.TEXT
}

/**
 * Both functions would compile to the same static JVM signature taking a CirclePostItem, so this
 * one needs a separate JVM name.
 */
@JvmName("displayTypeOf")
fun displayType(post: CirclePostItem): PostType = post.displayType()

/** 相对时间格式化（简单实现） */
fun formatRelativeTime(createTime: String): String {
    if (createTime.isBlank()) return ""
    // 简单处理：提取时分或原样返回
    return try {
        // Splits at the first space only, so an input like X 13:45:10 returns 13:45; input without
        // a space comes back unchanged.
        val parts = createTime.split(" ", limit = 2)
        if (parts.size == 2) {
            val time = parts[1].substring(0, minOf(5, parts[1].length))
            time
        } else createTime
    } catch (_: Exception) {
        createTime
    }
}

/**
 * 从 userId 生成稳定的头像背景色
 * 8 种颜色，hash 取模确保同一用户始终相同颜色
 */
fun avatarColorFromUserId(userId: String): Long {
    val colors = listOf(
        0xFFF24F3DL, // 红
        0xFFD9A441L, // 金
        0xFF10B981L, // 绿
        0xFF3B82F6L, // 蓝
        0xFF8B5CF6L, // 紫
        0xFFEC4899L, // 粉
        0xFF06B6D4L, // 青
        0xFFF97316L, // 橙
    )
    return colors[(userId.hashCode().let { if (it < 0) -it else it } ) % colors.size]
}
