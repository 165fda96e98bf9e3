package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 音色列表单项。
 *
 * @property voiceType 音色 id
 * @property name 音色名
 * @property gender 性别
 * @property tag 音色标签
 * @property sampleUrl 试听音频地址
 */
@Serializable
data class AiVoiceOption(
    @SerialName("voice_type") val voiceType: String = "",
    val name: String = "",
    val gender: Int = 0,
    val tag: String = "",
    @SerialName("sample_url") val sampleUrl: String = "",
)
