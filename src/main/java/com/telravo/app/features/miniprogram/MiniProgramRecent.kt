/*
 * Keeps a per-user most-recently-used list of mini program ids in settings and exposes it as
 * Compose state. touch moves an id to the front, trims the list to eight and stores it. readIds
 * re-parses storage only when the user-derived key changes and otherwise serves the cached state.
 * entries intersects those ids with the currently resolved programs.
 */
package com.telravo.app.features.miniprogram

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.telravo.app.api.model.MiniProgramConfigItem
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.currentTimeMillis

/**
 * 小程序最近使用（按最近使用时间排序），按用户记在本地。
 *
 * 存储：单条配置值 `mini_recent_<uid>` = `id|lastUsed;id|lastUsed`。
 * 排序：最近使用优先，时间戳降序；上限 [MAX_ENTRIES] 自然丢弃最旧，无需单独的淘汰规则。
 */
object MiniProgramRecent {

    private const val KEY_PREFIX = "mini_recent_"
    private const val MAX_ENTRIES = 8 // 最近使用最多保留条数（越早越自动淘汰）

    /**
     * The key follows the current user_id setting, so each user has a separate list and readIds
     * detects a user switch by comparing keys.
     */
    private fun storageKey(): String = KEY_PREFIX + SettingsManager.get("user_id", "")

    /** 记录一次使用：置顶到最近列表并刷新时间戳（按 id 去重）。空 id 忽略。 */
    fun touch(id: String) {
        if (id.isBlank()) return
        runCatching {
            // readIds runs first, which also syncs the cache to the current user; e.g. [a,b,c]
            // touched with b gives [b,a,c].
            val next = (listOf(id) + readIds().filter { it != id }).take(MAX_ENTRIES)
            SettingsManager.put(storageKey(), encode(next))
            // If put throws, runCatching swallows the failure and this cache update is skipped.
            cachedIds = next
        }
    }

    /** 最近使用的 id 列表（最新在前，最多 [MAX_ENTRIES] 条；按时间戳降序，上限即自然淘汰）。 */
    fun ids(): List<String> = readIds()

    /** 最近使用条目（[resolveMiniPrograms] 解析后的启用版），最多 [limit] 条。 */
    fun entries(
        config: List<MiniProgramConfigItem>?,
        mallEnabled: Boolean,
        merchantNoticeVisible: Boolean,
        limit: Int = 4,
    ): List<MiniProgramEntry> {
        val byId = resolveMiniPrograms(config, mallEnabled, merchantNoticeVisible).associateBy { it.id }
        val ordered = ids()
        // Ids with no resolved entry (disabled, filtered out or not in the catalog) are dropped
        // before the limit applies, so hidden older ids do not use up slots.
        return ordered.mapNotNull { byId[it] }.distinctBy { it.id }.take(limit)
    }

    // 最近列表为响应式状态，写入后读取方可自动刷新。
    private var cachedKey: String? = null
    /**
     * Being mutableStateOf, Compose readers of ids() recompose when touch or a user switch
     * replaces the list.
     */
    private var cachedIds by mutableStateOf<List<String>>(emptyList())

    private fun readIds(): List<String> {
        val key = storageKey()
        if (key != cachedKey) { // 用户切换 → 重读该用户的最近列表
            cachedKey = key
            val parsed = parse(runCatching { SettingsManager.get(key, "") }.getOrNull() ?: "")
            // Assigned only on change, which avoids a state write and a needless recomposition
            // when another user's list parses the same.
            if (parsed != cachedIds) cachedIds = parsed
        }
        return cachedIds
    }

    /** 解析 `id|lastUsed;id|lastUsed` → id 列表（时间戳降序，最新在前）。脏数据（标签/时间戳非法）跳过，去重。 */
    private fun parse(raw: String): List<String> {
        if (raw.isBlank()) return emptyList()
        return raw.split(';')
            .mapNotNull { s ->
                val sep = s.lastIndexOf('|')
                // lastIndexOf keeps any earlier '|' as part of the id; sep 0 means an empty id and
                // -1 means no separator, and both are skipped.
                if (sep <= 0) return@mapNotNull null
                val id = s.substring(0, sep)
                val ts = s.substring(sep + 1).toLongOrNull() ?: return@mapNotNull null
                if (id.isBlank()) null else id to ts
            }
            .sortedByDescending { it.second } // 最近使用优先
            .map { it.first }
            .distinct()
    }

    private fun encode(ids: List<String>): String {
        val now = currentTimeMillis()
        // Subtracting the index makes the stamps strictly decreasing, e.g. now=1000 and [x,y] give
        // x|1000;y|999, so parse's descending sort restores this order.
        return ids.mapIndexed { i, id -> "$id|${now - i}" }.joinToString(";") // 序号错位保证顺序确定
    }
}
