package com.telravo.app.core.service

/**
 * 从 RTC 字幕消息中解析出的一条字幕：[userId] 为说话方的 userId，[text] 为字幕文本。
 */
data class VolcSubtitleCue(
    val userId: String,
    val text: String,
    val definite: Boolean,
    /**
     * 所属轮次；缺失或无法解析时为 [UNKNOWN] (-1)。
     */
    val roundId: Int = UNKNOWN,
) {
    companion object {
        /**
         * This sentinel is also what optIntLenient returns for an absent or unparsable value.
         */
        const val UNKNOWN = -1
    }
}
