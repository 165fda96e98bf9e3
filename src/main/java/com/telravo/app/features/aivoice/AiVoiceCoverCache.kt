/*
 * Holds one URL and Painter pair across screens; each remember overwrites it, and get returns the
 * painter only for the same URL.
 */
package com.telravo.app.features.aivoice

import androidx.compose.ui.graphics.painter.Painter

/**
 * 跨页面的 AI 语音角色封面缓存（按 URL 存最近一次的 [Painter]）。
 * URL 不一致时不命中，返回 null。
 */
object AiVoiceCoverCache {
    @Volatile private var url: String = ""
    @Volatile private var painter: Painter? = null

    fun remember(url: String, painter: Painter) {
        this.url = url
        this.painter = painter
    }

    fun get(url: String): Painter? {
        val cached = painter
        return if (cached != null && this.url == url) cached else null
    }
}
