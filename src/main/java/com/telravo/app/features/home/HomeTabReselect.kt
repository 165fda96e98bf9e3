/*
 * Holds a one-shot flag: requestMessageReselect sets it, consumeMessageReselect reads and clears
 * it, and the exposed State lets Compose observe pending requests.
 */
package com.telravo.app.features.home

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/**
 * 记录消息选项卡的重新选择请求，供消费方一次性读取。
 */
public object HomeTabReselect {
    private val _pendingMessageReselect = mutableStateOf(false)
    public val pendingMessageReselect: State<Boolean> = _pendingMessageReselect

    /**
     * Repeated requests before a consume collapse into a single true.
     */
    public fun requestMessageReselect() {
        _pendingMessageReselect.value = true
    }

    /** Returns true once per request; false if no request was pending. */
    public fun consumeMessageReselect(): Boolean {
        if (!_pendingMessageReselect.value) return false
        _pendingMessageReselect.value = false
        return true
    }
}
