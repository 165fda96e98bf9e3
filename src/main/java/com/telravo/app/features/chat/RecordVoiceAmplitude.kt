/*
 * Copies the recorder's amplitude into voiceAmplitude while isRecording stays true, then resets it
 * to 0.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.MutableState

import com.telravo.app.core.media.AudioRecorder

import kotlinx.coroutines.delay

internal suspend fun recordVoiceAmplitude(
    audioRecorder: AudioRecorder,
    isRecording: MutableState<Boolean>,
    voiceAmplitude: MutableState<Float>,
) {
    // The flag is checked once per 80 ms cycle, so a stop can be noticed up to 80 ms late.
    while (isRecording.value) {
        voiceAmplitude.value = audioRecorder.currentAmplitude()
        delay(80) // ~12fps 刷新
    }
    voiceAmplitude.value = 0f
}
