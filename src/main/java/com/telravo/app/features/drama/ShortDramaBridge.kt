/*
 * Forwards state, first-time init and forced retry to ShortDramaAndroid, reusing its saved
 * context, which stays null and makes init a no-op until a context arrives.
 */
package com.telravo.app.features.drama

import kotlinx.coroutines.flow.StateFlow

/**
 * 短剧 SDK 门面，转发到 ShortDramaAndroid。
 */
object ShortDramaBridge {
    val state: StateFlow<ShortDramaState>
        get() = ShortDramaAndroid.state

    fun initIfNeeded() = ShortDramaAndroid.init(ShortDramaAndroid.lastContext)

    /** 用保存的 context 强制重新初始化一遍。 */
    fun retry() = ShortDramaAndroid.init(ShortDramaAndroid.lastContext, true)
}
