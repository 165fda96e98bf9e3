/*
 * Holds one check result. The three flags all derive from category, but isBlocked stays false
 * whenever error is set, even for EXPLICIT.
 */
package com.telravo.app.core.nsfw

data class NsfwResult(
    val category: NsfwCategory,
    val confidence: Float = 0f,
    /** 提示给用户的说明 */
    val detail: String = "",
    /** 检测过程是否出错 */
    val error: Boolean = false,
) {
    val isSafe: Boolean get() = category == NsfwCategory.SAFE
    val needsRemoteCheck: Boolean get() = category == NsfwCategory.SUSPICIOUS
    val isBlocked: Boolean get() = !error && category == NsfwCategory.EXPLICIT
}
