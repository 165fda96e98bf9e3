package com.telravo.app.core.deeplink

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 保存外部深链接（`telravo://` 或 `http(s)://` URI）解析后的待处理目标。
 *
 * 用 `StateFlow` + 「消费即清空」：只保留最新一条待处理项，
 * 每一项最多被 [consume] 取走一次。
 */
object DeepLinkManager {
    private val _pending = MutableStateFlow<String?>(null)
    val pending: StateFlow<String?> = _pending.asStateFlow()

    /**
     * 处理外部 URI；只有能解析为团购详情链接的 URI 才会成为待处理项。
     */
    fun onExternalUrl(url: String?) {
        // Null or unparseable URLs return early and leave any earlier pending link in place.
        val link = parseGroupBuyDeepLink(url) ?: return
        // Normalize both entry formats into the same canonical pending value.
        _pending.value = link.canonicalUrl
    }

    /** 消费最新待处理项。 */
    fun consume(): String? {
        // Retry when another caller replaces the value between the read and the swap, so a newer
        // link is never cleared without being returned.
        while (true) {
            val current = _pending.value ?: return null
            if (_pending.compareAndSet(current, null)) return current
        }
    }
}
