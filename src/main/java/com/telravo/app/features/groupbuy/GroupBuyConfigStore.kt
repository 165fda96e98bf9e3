/*
 * Caches the channel config process-wide behind a StateFlow and fetches it only once unless
 * forced.
 */
package com.telravo.app.features.groupbuy

import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.model.GroupBuyChannelConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 团购配置的进程级缓存，首次加载后复用，force 时重新拉取。
 */
object GroupBuyConfigStore {
    private val mutex = Mutex()
    /**
     * Becomes true only after a successful fetch, so a failing getConfig lets the next call retry.
     */
    private var loaded = false

    private val _config = MutableStateFlow(GroupBuyChannelConfig())
    val config: StateFlow<GroupBuyChannelConfig> = _config.asStateFlow()

    fun current(): GroupBuyChannelConfig = _config.value

    suspend fun ensureLoaded(force: Boolean = false): GroupBuyChannelConfig {
        if (loaded && !force) return _config.value
        return mutex.withLock {
            // Rechecked under the lock so callers queued behind a first load reuse it instead of
            // fetching again.
            if (!loaded || force) {
                val value = GroupBuyApi.getConfig(false)
                _config.value = value
                loaded = true
                value
            } else {
                _config.value
            }
        }
    }

    /**
     * Restores the defaults and clears the flag so the next ensureLoaded fetches again.
     */
    fun reset() {
        loaded = false
        _config.value = GroupBuyChannelConfig()
    }
}
