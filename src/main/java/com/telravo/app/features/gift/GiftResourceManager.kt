/*
 * init fetches the gift config, accepting either a bare JSON array or an object with a rows array,
 * and fills a locked map that getGiftResource reads; clearCache empties that map.
 */
package com.telravo.app.features.gift

import com.telravo.app.api.GiftApi
import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 礼物资源表：登录后从 /app/config/gifts 拉取礼物配置，把图标 / 动效标识映射到可加载的地址。
 */
object GiftResourceManager {
    /** 资源标识（icon / animation 字段）→ 地址 */
    private val resources = mutableMapOf<String, String>()

    suspend fun init() {
        val resp = GiftApi.configGifts(showError = false)
        val data = resp.dataElement()
        // Any other shape, or a missing rows array, returns without touching the existing map.
        val list = (data as? JsonArray) ?: ((data as? JsonObject)?.get("rows") as? JsonArray) ?: return
        synchronized(resources) {
            for (item in list) {
                val obj = item as? JsonObject ?: continue
                for (key in listOf("icon", "animation")) {
                    val value = obj[key]?.jsonPrimitive?.content.orEmpty()
                    // Each non-blank value is stored under itself, so lookups return the
                    // identifier unchanged. Entries are only added here, never removed, until
                    // clearCache.
                    if (value.isNotBlank()) resources[value] = value
                }
            }
        }
        if (AppConfig.App.debug) println("🟢 [GiftResource] 礼物资源 ${resources.size} 项")
    }

    /** 返回图标地址；已是 URL 的直接返回，未知标识返回 null。 */
    fun getGiftResource(icon: String): String? {
        if (icon.startsWith("http://") || icon.startsWith("https://") || icon.startsWith("/")) return icon
        return synchronized(resources) { resources[icon] }
    }

    fun clearCache() {
        synchronized(resources) { resources.clear() }
    }
}
