/*
 * Persists played gift messages as one newline-joined settings string. The string is loaded lazily
 * on first use into an ordered list, and every method locks that list.
 */
package com.telravo.app.features.gift

import com.telravo.app.core.storage.SettingsManager

/**
 * 记录已播放过动效的礼物消息（会话 + clientMsgID），避免重进会话时重复播放。
 * 只保留最近 [MAX_KEEP] 条。
 */
object GiftPlayedStore {
    private const val KEY = "gift_played_msgs"
    private const val MAX_KEEP = 500

    private val played: MutableList<String> by lazy {
        SettingsManager.get(KEY, "").split('\n').filter { it.isNotBlank() }.toMutableList()
    }

    fun isPlayed(conversationID: String, clientMsgID: String): Boolean =
        synchronized(played) { "$conversationID/$clientMsgID" in played }

    fun markPlayed(conversationID: String, clientMsgID: String) {
        if (clientMsgID.isBlank()) return
        synchronized(played) {
            val key = "$conversationID/$clientMsgID"
            if (key in played) return
            played.add(key)
            // Oldest entries go first: adding the 501st key drops index 0, then the whole list is
            // rewritten to settings.
            while (played.size > MAX_KEEP) played.removeAt(0)
            SettingsManager.put(KEY, played.joinToString("\n"))
        }
    }
}
