/*
 * Stores reward settings as JSON in SettingsManager, one entry per group id, under a key that put,
 * get and remove each rebuild the same way from the base name and AccountManager.scopedKey.
 */
package com.telravo.app.features.tips

import com.telravo.app.api.model.RewardSettingData
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * 打赏配置持久化缓存，按账号与群隔离存储。
 */
object RewardSettingCache {

    private const val BASE_KEY = "reward_setting"

    private val json = Json {
        ignoreUnknownKeys = true
        // Lets a null read for a non-null field that has a default fall back to that default
        // instead of failing the decode.
        coerceInputValues = true
    }

    /** 写入/覆盖缓存。groupId 为空白时忽略。 */
    fun put(groupId: String, data: RewardSettingData) {
        if (groupId.isBlank()) return
        val key = AccountManager.scopedKey("${BASE_KEY}_$groupId")
        SettingsManager.put(key, json.encodeToString(data))
    }

    /** 读取缓存。无缓存或解析失败返回 null。 */
    fun get(groupId: String): RewardSettingData? {
        if (groupId.isBlank()) return null
        val key = AccountManager.scopedKey("${BASE_KEY}_$groupId")
        val raw = SettingsManager.get(key, "")
        // A blank stored string counts as no cache and skips decoding.
        if (raw.isBlank()) return null
        return try {
            json.decodeFromString<RewardSettingData>(raw)
        } catch (e: Exception) {
            null
        }
    }

    /** 清空单群缓存。 */
    fun remove(groupId: String) {
        if (groupId.isBlank()) return
        val key = AccountManager.scopedKey("${BASE_KEY}_$groupId")
        SettingsManager.remove(key)
    }
}
