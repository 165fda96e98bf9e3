/*
 * Keeps one CallVideoRendererHolder per LiveKitBridge, created on first request. release removes
 * it and calls releaseAll, and does nothing for a bridge that has no holder.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.service.LiveKitBridge

object VideoRendererRegistry {
    private val holders = mutableMapOf<LiveKitBridge, CallVideoRendererHolder>()

    fun holder(bridge: LiveKitBridge): CallVideoRendererHolder {
        return holders.getOrPut(bridge) { CallVideoRendererHolder(bridge) }
    }

    fun release(bridge: LiveKitBridge) {
        holders.remove(bridge)?.releaseAll()
    }
}
