/*
 * Filters voice options by gender code, where ALL matches anything.
 */
package com.telravo.app.features.airole.voice

import com.telravo.app.api.model.AiVoiceOption

/** 音色分类标签，按性别筛选（ALL 不筛选） */
internal enum class VoiceCategory(val label: String, val gender: Int) {
    ALL("全部", -1),
    FEMALE("女声", 1),
    MALE("男声", 2);

    /**
     * The list form is true if any voice matches, so FEMALE on an empty list gives false while ALL
     * gives true.
     */
    fun matches(voices: List<AiVoiceOption>): Boolean =
        when (this) {
            ALL -> true
            else -> voices.any { matches(it) }
        }

    fun matches(voice: AiVoiceOption): Boolean =
        when (this) {
            ALL -> true
            else -> voice.gender == gender
        }
}
