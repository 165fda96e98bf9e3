/*
 * Keeps, per group, a newest-first list of members mentioned with @, stored as a JSON string in
 * SettingsManager. addRecent reads the stored entries, puts the new member first and writes the
 * list back. getRecent decodes the same string into AtMemberUI items. Every call goes to
 * SettingsManager, with no in-memory copy.
 */
package com.telravo.app.features.chat.widgets

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.AppLogger
import com.telravo.app.features.contacts.computeSection
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 群聊 @ 最近提及用户持久化存储
 *
 * 按 groupID 维护一个有序列表（最新在前，上限 [MAX_SIZE]），
 * 持久化方式走 [SettingsManager]
 */
internal object AtRecentStore {
    /**
     * Each group gets its own settings key: this prefix followed by the groupID.
     */
    private const val KEY_PREFIX = "at_recent_members_"
    const val MAX_SIZE = 10
    private const val TAG = "AtRecentStore"

    private val json =
        Json {
            // Lenient decoding lets stored JSON with extra or mistyped fields still decode.
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
        }

    @Serializable
    data class Entry(
        val userID: String,
        val nickname: String,
        val faceURL: String,
    )

    /** 读取指定群的最近 @ 列表（最新在前），没有记录时返回空列表 */
    fun getRecent(groupID: String): List<AtMemberUI> {
        if (groupID.isBlank()) return emptyList()
        val raw = SettingsManager.get("$KEY_PREFIX$groupID", "")
        /**
         * An empty, "null" or "[]" string skips decoding and returns an empty list.
         */
        if (raw.isBlank() || raw == "null" || raw == "[]") return emptyList()
        val decoded =
            runCatching {
                json.decodeFromString<List<Entry>>(raw)
            }.getOrElse { e ->
                AppLogger.w(TAG) { "解析最近 @ 记录失败: ${e.message}" }
                // Bad stored data is logged and treated as empty but not cleared; the next
                // addRecent overwrites it.
                emptyList()
            }
        return decoded.map {
            AtMemberUI(
                userID = it.userID,
                nickname = it.nickname,
                faceURL = it.faceURL,
                firstLetter = computeSection(it.nickname),
            )
        }
    }

    /** 插入/前置成员到所属群最近列表，长度超过上限时截断 */
    fun addRecent(
        groupID: String,
        userID: String,
        nickname: String,
        faceURL: String,
    ) {
        if (groupID.isBlank() || userID.isBlank()) return
        val newEntry = Entry(userID = userID, nickname = nickname, faceURL = faceURL)
        val existing = getRawEntries(groupID)
        // New entry first, then older entries without the same userID. With 10 stored and a new
        // user, 11 build and take keeps the first 10, dropping the oldest.
        val merged = buildList {
            add(newEntry)
            for (entry in existing) {
                if (entry.userID != userID) add(entry)
            }
        }.take(MAX_SIZE)
        runCatching {
            json.encodeToString(ListSerializer(Entry.serializer()), merged)
        }.onSuccess { encoded ->
            SettingsManager.put("$KEY_PREFIX$groupID", encoded)
        }.onFailure { e ->
            AppLogger.w(TAG) { "写入最近 @ 记录失败: ${e.message}" }
        }
    }

    private fun getRawEntries(groupID: String): List<Entry> {
        val raw = SettingsManager.get("$KEY_PREFIX$groupID", "")
        if (raw.isBlank() || raw == "null" || raw == "[]") return emptyList()
        return runCatching {
            json.decodeFromString<List<Entry>>(raw)
        }.getOrElse { emptyList() }
    }
}
