package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState

/** AI 语音关闭时，若当前 tab 为 1 则重置到 tab 0。 */
internal fun resetVoiceTab(
    aiVoiceEnabled: Boolean,
    selectedTab: MutableState<Int>,
) {
    // Tab 1 is only valid while AI voice is enabled.
    if (!aiVoiceEnabled && selectedTab.value == 1) {
        selectedTab.value = 0
    }
}
