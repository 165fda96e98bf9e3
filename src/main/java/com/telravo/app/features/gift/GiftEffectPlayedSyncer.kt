/*
 * Holds a shared in-memory set of played gift effects, keyed as id:animation, so 12 and "fx.mp4"
 * give "12:fx.mp4". syncFromServer merges server records into the set without clearing it,
 * markPlayed adds a key and then reports it, and every access locks the set.
 */
package com.telravo.app.features.gift

import com.telravo.app.api.GiftApi

/**
 * 礼物动效播放记录同步：登录后拉取服务端已播放记录，本地播放后上报，
 * 同一动效（giftId + animation）在多端只播放一次。
 */
object GiftEffectPlayedSyncer {
    private val played = mutableSetOf<String>()

    private fun key(giftId: Long, animation: String) = "$giftId:$animation"

    suspend fun syncFromServer() {
        val records = GiftApi.getPlayedEffects()
        synchronized(played) {
            records.forEach { played.add(key(it.giftId, it.giftAnimation)) }
        }
    }

    fun isPlayed(giftId: Long, animation: String): Boolean =
        synchronized(played) { key(giftId, animation) in played }

    /** 本地播放后记一笔并上报服务端。 */
    suspend fun markPlayed(giftId: Long, animation: String, sendRecordId: Long = 0L) {
        // The key is recorded locally before the upload, so the effect stays marked even if the
        // submit call throws.
        synchronized(played) { played.add(key(giftId, animation)) }
        GiftApi.submitPlayedEffect(giftId, animation, sendRecordId)
    }

    fun clearCache() {
        synchronized(played) { played.clear() }
    }
}
