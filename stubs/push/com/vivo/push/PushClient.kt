// Stand-in for the vivo push SDK (com.vivo.push, not served), written from the app's calls under
// core/push/vendor. No vendor push service is reached: push turns on, but a regId query always
// fails, so the app is never handed a token.
package com.vivo.push

import android.content.Context
import com.vivo.push.listener.IPushQueryActionListener
import com.vivo.push.util.VivoPushException

class PushConfig private constructor(val agreePrivacyStatement: Boolean) {
    class Builder {
        private var agree = false
        fun agreePrivacyStatement(agree: Boolean) = apply { this.agree = agree }
        fun build() = PushConfig(agree)
    }
}

fun interface IPushActionListener {
    fun onStateChanged(state: Int)
}

class PushClient private constructor() {
    private var config: PushConfig? = null

    /** Refuses to start before the user agreed to the privacy statement. */
    @Throws(VivoPushException::class)
    fun initialize(config: PushConfig) {
        if (!config.agreePrivacyStatement) throw VivoPushException("privacy statement not agreed")
        this.config = config
    }

    fun turnOnPush(listener: IPushActionListener) = listener.onStateChanged(if (config == null) NOT_INITIALIZED else 0)

    fun turnOffPush(listener: IPushActionListener) = listener.onStateChanged(0)

    fun getRegId(listener: IPushQueryActionListener) = listener.onFail(NO_TOKEN)

    companion object {
        private const val NOT_INITIALIZED = 101
        private const val NO_TOKEN = 102
        private val instance = PushClient()

        @JvmStatic fun getInstance(context: Context): PushClient = instance
    }
}
