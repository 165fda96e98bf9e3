package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * AI 角色对话流返回的数据事件（JSON）。
 *
 * **`type` 取值**
 *
 * - [TYPE_START]：流开始，`user_msg` 为用户消息 DTO。
 * - [TYPE_DELTA]：增量文本，见 **`text`**。
 * - [TYPE_AUDIO]：音频事件，携带 **`audio`** + **`seq`** + **`speak_text`**。
 * - [TYPE_DONE]：收尾，**`text`** 为本轮回复，**`ai_msg`** 为助手消息。
 * - [TYPE_ERROR]：服务端异常，**`code`** / **`message`**。
 */
@Serializable
data class AiRoleChatStreamEvent(
    /** 事件类型，小写字符串；见类注释中的 [TYPE_START] 等常量。 */
    val type: String = "",
    /** 回复文本；`done` 时为完整回复。 */
    val text: String = "",
    /** `start` 起始包携带的用户消息。 */
    @SerialName("user_msg") val userMsg: AiRoleChatMessage? = null,
    /** `done` 终态：助手消息。 */
    @SerialName("ai_msg") val aiMsg: AiRoleChatMessage? = null,
    /** 是否触发语音合成。 */
    val speak: Boolean = false,
    /** `audio` 事件：音频分片序号，缺省为 `-1`。 */
    val seq: Int = -1,
    /** `audio` 事件：当前音频分片（**Base64**）。 */
    val audio: String = "",
    /** 本包音频对应的合成原文片段。 */
    @SerialName("speak_text") val speakText: String = "",
    /** `error` 事件：错误码。 */
    val code: Int = 0,
    /** `error` 事件：人类可读说明。 */
    val message: String = "",
) {
    /**
     * These strings are the lowercase `type` values named in the class comment. An event with no
     * `type` key decodes to the empty default and so matches none of them. Fields that a given
     * kind does not carry also take their defaults, such as `seq` of -1.
     */
    companion object {
        /** 流开始；先发 `user_msg`。 */
        const val TYPE_START = "start"

        /** 增量文本。 */
        const val TYPE_DELTA = "delta"

        /** 音频分片（可多条）。 */
        const val TYPE_AUDIO = "audio"

        /** 流正常结束；含完整 `text` 与 `ai_msg`。 */
        const val TYPE_DONE = "done"

        /** 服务端异常；`message` 为说明。 */
        const val TYPE_ERROR = "error"
    }
}
