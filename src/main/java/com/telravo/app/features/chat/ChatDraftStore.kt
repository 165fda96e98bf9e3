/*
 * Keeps per-conversation drafts as a map from conversation ID to trimmed text, mirrored into
 * SettingsManager as JSON under KEY_PREFIX plus the current server user ID. Before reading or
 * writing, each public call resolves the current user. When that user differs from the cached
 * owner, the store loads that user's map, so account switches swap drafts lazily. set publishes
 * the new map on the StateFlow before persisting it, and skips both steps when nothing changes.
 */
package com.telravo.app.features.chat

import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * 单例草稿仓库：持久化到 [SettingsManager]，内存镜像为 [drafts]。
 *
 * - 多账号隔离：key 前缀 + 服务端 userID；切账号时自动重新加载
 * - set 仅在文本真正变化时写入键值存储，避免磁盘 IO
 * - set(空文本) 会移除该会话的草稿
 */
object ChatDraftStore {
    private const val KEY_PREFIX = "chat_drafts_v1_"

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * The user ID whose drafts _drafts currently holds; it stays empty until the first load for a
     * signed-in user.
     */
    private var owner: String = ""
    private val _drafts = MutableStateFlow<Map<String, String>>(emptyMap())

    val drafts: StateFlow<Map<String, String>> = _drafts.asStateFlow()

    /**
     * Any exception from AccountManager becomes an empty ID, which callers treat as having no
     * account.
     */
    private fun currentOwner(): String =
        runCatching { AccountManager.getCurrentServerUserId() }.getOrDefault("")

    private fun ensureLoaded(): Map<String, String> {
        val uid = currentOwner()
        // With no current user, the existing map is returned as is and nothing is reloaded.
        if (uid.isEmpty()) return _drafts.value
        if (uid != owner) {
            owner = uid
            _drafts.value = load(uid)
        }
        return _drafts.value
    }

    /** 预先加载当前账号的草稿 */
    fun warmUp() { ensureLoaded() }

    fun get(conversationID: String): String {
        if (conversationID.isEmpty()) return ""
        ensureLoaded()
        return _drafts.value[conversationID] ?: ""
    }

    fun set(conversationID: String, text: String) {
        if (conversationID.isEmpty()) return
        val uid = currentOwner()
        if (uid.isEmpty()) return
        val current = ensureLoaded()
        // Example: "  hi " is stored as "hi", while whitespace-only text deletes the entry and
        // returns early if there was none.
        val trimmed = text.trim()
        val next = if (trimmed.isEmpty()) {
            if (!current.containsKey(conversationID)) return
            current - conversationID
        } else {
            if (current[conversationID] == trimmed) return
            current + (conversationID to trimmed)
        }
        _drafts.value = next
        persist(uid, next)
    }

    /** 清空当前账号的内存镜像，并删除其持久化的草稿 */
    fun clearCurrent() {
        val uid = currentOwner()
        if (uid.isEmpty()) return
        _drafts.value = emptyMap()
        // Setting owner here keeps the next ensureLoaded from reloading the key that was just
        // removed.
        owner = uid
        runCatching { SettingsManager.remove(KEY_PREFIX + uid) }
    }

    private fun load(uid: String): Map<String, String> {
        return runCatching {
            val raw = SettingsManager.get(KEY_PREFIX + uid, "")
            // A missing or blank stored value gives an empty map, and so does any decode failure,
            // through getOrElse.
            if (raw.isBlank()) emptyMap()
            else json.decodeFromString(
                kotlinx.serialization.builtins.MapSerializer(String.serializer(), String.serializer()),
                raw,
            )
        }.getOrElse { emptyMap() }
    }

    private fun persist(uid: String, map: Map<String, String>) {
        runCatching {
            // An empty map removes the key instead of storing empty JSON.
            if (map.isEmpty()) {
                SettingsManager.remove(KEY_PREFIX + uid)
            } else {
                val raw = json.encodeToString(
                    kotlinx.serialization.builtins.MapSerializer(String.serializer(), String.serializer()),
                    map,
                )
                SettingsManager.put(KEY_PREFIX + uid, raw)
            }
        }
    }
}
