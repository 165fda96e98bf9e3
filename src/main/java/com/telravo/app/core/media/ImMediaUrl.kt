package com.telravo.app.core.media

import com.telravo.app.core.config.AppConfig
import java.util.Locale

/**
 * IM/CDN 媒体 URL 展示时归一化。
 *
 * 消息里嵌的 image / video / file URL 可能仍是旧 host。
 *
 * 策略：渲染前把 LEGACY_HOSTS 替换成当前 AppConfig.OpenIM.apiUrl。
 */
object ImMediaUrl {

    /**
     * 历史曾用过的 OpenIM apiURL 部分（host:port），出现在消息 URL 里需要被换掉。
     */
    private val LEGACY_HOSTS = setOf(
        "chat-one.example:10002",
        "chat-two.example:10002",
        // 不带端口的写法
        "chat-one.example",
        "chat-two.example",
    )

    /**
     * 把 imageURL / videoURL / fileURL 里的 host 段替换为当前用户环境的 apiURL host。
     */
    fun normalize(url: String): String {
        if (url.isBlank()) return url
        // 只处理 http/https 绝对 URL
        val schemeEnd = when {
            url.startsWith("http://")  -> 7
            url.startsWith("https://") -> 8
            else                       -> return url
        }
        val apiUrl = AppConfig.OpenIM.apiUrl.trimEnd('/')
        if (apiUrl.isBlank()) return url
        val apiSchemeEnd = apiUrl.indexOf("://").let { if (it <= 0) return url else it + 3 }
        val apiScheme = apiUrl.substring(0, apiUrl.indexOf("://"))
        val apiHost = apiUrl.substring(apiSchemeEnd) // host:port

        // 抽出 url 里的 host[:port] 段
        val pathStart = url.indexOf('/', schemeEnd).let { if (it < 0) url.length else it }
        val urlHost = url.substring(schemeEnd, pathStart)
        val urlPath = if (pathStart >= url.length) "" else url.substring(pathStart)

        return when {
            // 老 host → 当前环境 apiUrl（scheme 也用 apiUrl 的）
            urlHost.lowercase() in LEGACY_HOSTS -> "$apiUrl$urlPath"
            // host 与 apiUrl 相同但 scheme 不同时，改用 apiUrl 的 scheme
            urlHost.lowercase() == apiHost.lowercase() && !url.startsWith("$apiScheme://") -> "$apiScheme://$urlHost$urlPath"
            else -> url
        }
    }
}
