/*
 * Keeps the current account's chat extension list in a StateFlow. The list is first seeded from a
 * cached response in SettingsManager, then replaced from the network when the remote update_time
 * is newer. Call init first: it loads the cache and starts a background check, and refresh repeats
 * only the check. Reads and clearCache touch only the keys for the current account.
 */
package com.telravo.app.api

import com.telravo.app.api.model.ChatExtension
import com.telravo.app.api.model.ChatExtensionsResponse
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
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
 * 聊天扩展管理器（缓存 + 版本检查 + 自动刷新）
 *
 * 职责：
 * 1. App 启动时从本地加载上次缓存，填充全局状态
 * 2. 对比 update_time，有更新则加载新数据
 * 3. 支持手动刷新
 * 4. 提供 StateFlow 供 UI 响应式观察
 */
object ChatExtensionManager {

    private const val TAG = "ChatExtensionManager"

    /** 本地缓存 Key（按账号隔离） */
    private const val BASE_KEY_RESPONSE = "chat_extensions_response"
    private const val BASE_KEY_UPDATE_TIME = "chat_extensions_update_time"

    /**
     * The keys are resolved on every call, so they always follow what AccountManager.scopedKey
     * returns at that moment.
     */
    private fun keyResponse() = AccountManager.scopedKey(BASE_KEY_RESPONSE)
    private fun keyUpdateTime() = AccountManager.scopedKey(BASE_KEY_UPDATE_TIME)

    /** 聊天扩展列表状态流 */
    private val _extensionsState = MutableStateFlow<List<ChatExtension>>(emptyList())
    val extensionsState: StateFlow<List<ChatExtension>> = _extensionsState.asStateFlow()

    /** 当前缓存的 update_time */
    val cachedUpdateTime: String
        get() = SettingsManager.get(keyUpdateTime(), "")

    /**
     * One decoder serves both cache reads and writes. It ignores unknown fields and lets invalid
     * values fall back to field defaults, so a cached response in a slightly different shape still
     * parses.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        coerceInputValues = true
    }

    /**
     * 初始化时调用：先加载本地缓存，再后台拉取最新
     */
    fun init() {
        loadLocalCache()
        // The cached list is already published before this coroutine starts the network check.
        CoroutineScope(Dispatchers.IO).launch {
            checkAndUpdateExtensions()
        }
    }

    /** 从本地加载上次缓存 */
    private fun loadLocalCache() {
        val saved = SettingsManager.get(keyResponse(), "")
        if (saved.isBlank()) {
            if (AppConfig.App.debug) println("🔵 [ChatExtensionManager] 本地无聊天扩展缓存，等待首次拉取")
            return
        }
        // A corrupt cache is only logged, and the state stays empty until a network check fills
        // it.
        try {
            val cached = json.decodeFromString(ChatExtensionsResponse.serializer(), saved)
            _extensionsState.value = cached.list
            if (AppConfig.App.debug) println("🔵 [ChatExtensionManager] 已加载本地聊天扩展缓存: ${cached.list.size} 个, update_time=${cached.updateTime}")
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [ChatExtensionManager] 解析本地聊天扩展缓存失败: ${e.message}")
        }
    }

    /** 从远程拉取检查更新 */
    private suspend fun checkAndUpdateExtensions() {
        try {
            val response = ChatExtensionApi.getExtensions()
            if (response == null) {
                if (AppConfig.App.debug) println("🟡 [ChatExtensionManager] 聊天扩展接口 data 为空，跳过更新")
                return
            }
            val cachedTime = SettingsManager.get(keyUpdateTime(), "")
            // The times are compared as strings, so with cached "0042", a remote "0042" skips
            // while "0051" updates. A blank value on either side always forces a rewrite.
            if (cachedTime.isNotBlank() && response.updateTime.isNotBlank() && response.updateTime <= cachedTime) {
                if (AppConfig.App.debug) println("🔵 [ChatExtensionManager] 聊天扩展无需更新: 本地=$cachedTime, 远程=${response.updateTime}")
                // On a skip, the response still fills an empty state, which covers a cached
                // response that failed to decode.
                if (_extensionsState.value.isEmpty()) _extensionsState.value = response.list
                return
            }

            if (AppConfig.App.debug) println("🟢 [ChatExtensionManager] 聊天扩展版本更新: ${cachedTime.ifEmpty { "无" }} -> ${response.updateTime}, 共${response.list.size}个扩展")
            // The response is stored before its time. If storing the time fails, the old time
            // stays, and the next check rewrites everything.
            SettingsManager.put(keyResponse(), json.encodeToString(ChatExtensionsResponse.serializer(), response))
            SettingsManager.put(keyUpdateTime(), response.updateTime)
            _extensionsState.value = response.list
            if (AppConfig.App.debug) println("🟢 [ChatExtensionManager] 聊天扩展数据已刷新: ${response.list.size} 个扩展")
        } catch (e: Exception) {
            // Any failure is logged and swallowed, and the state keeps its previous list.
            AppLogger.e(TAG, "拉取聊天扩展失败", e)
        }
    }

    /** 手动刷新 */
    fun refresh() {
        CoroutineScope(Dispatchers.IO).launch {
            checkAndUpdateExtensions()
        }
    }

    /** 删除当前账号的本地缓存并重置内存状态 */
    fun clearCache() {
        // Each removal is wrapped on its own, so a failure on one key still tries the other and
        // always resets the list.
        runCatching { SettingsManager.remove(keyResponse()) }
        runCatching { SettingsManager.remove(keyUpdateTime()) }
        _extensionsState.value = emptyList()
    }

    /** 当前可用扩展列表 */
    val extensions: List<ChatExtension>
        get() = _extensionsState.value
}
