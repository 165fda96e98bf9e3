/*
 * Keeps the mini program config list in a state flow that starts from a locally cached JSON copy
 * and is replaced by refresh. refresh requests the list endpoint, decodes its data element, saves
 * the whole response as JSON in settings, then publishes the list and returns it. Empty data or
 * any exception gives null and leaves the flow unchanged.
 */
package com.telravo.app.api

import com.telravo.app.api.model.MiniProgramConfigItem
import com.telravo.app.api.model.MiniProgramConfigResponse
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest
import com.telravo.app.core.storage.SettingsManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull

/**
 * 小程序配置服务（走 [ToolsRequest.get]）。
 *
 * 拉取成功后写入本地缓存并更新 [config]；所有失败路径返回 null 不抛出。
 */
object MiniProgramApi {
    private const val PREFIX = "/app/miniprogram"
    private const val KEY_CACHE = "mini_program_config_cache"

    /**
     * Used both to write and to read the cache, so a cached copy with extra fields still loads.
     */
    private val json = Json {
        ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true
    }

    /**
     * Seeded once from the cache when the object initializes, so collectors see the last saved
     * list, or null, before any refresh.
     */
    private val _config = MutableStateFlow<List<MiniProgramConfigItem>?>(loadCache())
    val config: StateFlow<List<MiniProgramConfigItem>?> = _config.asStateFlow()

    suspend fun refresh(showError: Boolean = false): List<MiniProgramConfigItem>? {
        return try {
            val result = ToolsRequest.get(
                url = "$PREFIX/list",
                showError = showError,
                silentAuth = true,
            )
            val element = result.dataElement()
            val data = element.takeUnless { it is JsonNull }?.let {
                result.jsonParser.decodeFromJsonElement(MiniProgramConfigResponse.serializer(), it)
            } ?: run {
                if (AppConfig.App.debug) println("\ud83d\udfe1 [MiniProgramApi] ◀ 小程序配置 data 为空")
                // This return leaves refresh itself, skipping the cache write and the flow update.
                return null
            }
            // A failed cache write is only logged; config is still updated and the list still
            // returned.
            runCatching {
                SettingsManager.put(KEY_CACHE, json.encodeToString(MiniProgramConfigResponse.serializer(), data))
            }.onFailure { e ->
                if (AppConfig.App.debug) println("\ud83d\udfe1 [MiniProgramApi] 缓存小程序配置失败: ${e.message}")
            }
            _config.value = data.list
            if (AppConfig.App.debug) println("\ud83d\udfe2 [MiniProgramApi] ◀ 小程序配置拉取成功: ${data.list.size} 条 (version=${data.version})")
            data.list
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("\ud83d\udfe1 [MiniProgramApi] 小程序配置接口异常: ${e.message}")
            null
        }
    }

    private fun loadCache(): List<MiniProgramConfigItem>? {
        return try {
            val cache = SettingsManager.get(KEY_CACHE, "")
            // Nothing saved yet, so the flow starts as null.
            if (cache.isBlank()) return null
            // Only the list is kept; the cached version is not used here.
            json.decodeFromString(MiniProgramConfigResponse.serializer(), cache).list
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("\ud83d\udfe1 [MiniProgramApi] 读取小程序配置缓存失败: ${e.message}")
            null
        }
    }
}
