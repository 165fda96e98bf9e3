/*
 * Holds the chat bubble backgrounds as a StateFlow map keyed by id, seeded from a JSON copy of the
 * last server response kept in SettingsManager. init decodes that copy and then starts refresh on
 * the IO dispatcher, which sends the held version and applies and re-saves the reply. apply is the
 * only writer of version and the map, so the two stay in step.
 */
package com.telravo.app.api

import com.telravo.app.api.model.BubbleBackgroundPackage
import com.telravo.app.api.model.ChatBubblesResponse
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

/**
 * 聊天气泡背景管理器（本地缓存 + 版本号检查）
 *
 * 1. 启动时先加载本地缓存
 * 2. 带上缓存的 version 拉取，服务端返回 is_latest 时沿用缓存
 * 3. 按气泡 id 提供背景，供消息气泡与设置页使用
 */
object BubbleBackgroundManager {

    private const val KEY_RESPONSE = "chat_bubbles_response"

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /** 气泡 id → 背景 */
    private val _backgroundsState = MutableStateFlow<Map<String, BubbleBackgroundPackage>>(emptyMap())
    val backgroundsState: StateFlow<Map<String, BubbleBackgroundPackage>> = _backgroundsState.asStateFlow()

    /**
     * Starts empty, so a first fetch without a usable cache sends an empty version.
     */
    private var version: String = ""

    fun init() {
        val saved = SettingsManager.get(KEY_RESPONSE, "")
        if (saved.isNotBlank()) {
            runCatching { apply(json.decodeFromString(ChatBubblesResponse.serializer(), saved)) }
                .onFailure { e -> AppLogger.w("BubbleBackgroundManager") { "解析本地气泡缓存失败: ${e.message}" } }
        }
        // Runs after the cache load above, so a newer server reply replaces the cached map.
        CoroutineScope(Dispatchers.IO).launch { refresh() }
    }

    /** 拉取最新气泡背景；失败或已是最新时保留当前数据 */
    suspend fun refresh() {
        val response = ChatBubbleApi.getChatBubbles(version) ?: return
        // An is_latest reply is still applied while the map is empty, so a missing or unreadable
        // cache does not leave nothing to show.
        if (response.isLatest && _backgroundsState.value.isNotEmpty()) return
        apply(response)
        SettingsManager.put(KEY_RESPONSE, json.encodeToString(ChatBubblesResponse.serializer(), response))
    }

    private fun apply(response: ChatBubblesResponse) {
        version = response.version
        // associateBy keeps the last background when two share an id.
        _backgroundsState.value = response.backgrounds.associateBy { it.id }
    }

    fun getBackground(bubbleId: String): BubbleBackgroundPackage? = _backgroundsState.value[bubbleId]

    /** 缩略图展示地址：背景图不落地，直接用远程 URL */
    fun displayPath(url: String): String = url
}
