/*
 * from and fromValue give the same result, and matching is exact and case-sensitive, so "Video"
 * becomes VOICE.
 */
package com.telravo.app.api.model

/** 音视频通话类型；未知值按语音处理 */
enum class CallType(val value: String) {
    VOICE("voice"),
    VIDEO("video");

    companion object {
        fun from(value: String): CallType = entries.firstOrNull { it.value == value } ?: VOICE
        fun fromValue(value: String): CallType = from(value)
    }
}
