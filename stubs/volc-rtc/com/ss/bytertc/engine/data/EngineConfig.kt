// Stand-in for the Volcengine RTC engine's data types (com.ss.bytertc, not served), written from
// VolcRtcBridge's calls.
package com.ss.bytertc.engine.data

import android.content.Context

class EngineConfig {
    var context: Context? = null
    var appID: String? = null
}

enum class AudioRoute {
    AUDIO_ROUTE_SPEAKERPHONE,
    AUDIO_ROUTE_EARPIECE,
}

class AudioPropertiesConfig(val interval: Int, val enableSpectrum: Boolean, val enableVad: Boolean)

class AudioPropertiesInfo(val linearVolume: Int)

class LocalAudioPropertiesInfo(val audioPropertiesInfo: AudioPropertiesInfo)
