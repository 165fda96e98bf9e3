/*
 * Refreshes the mini-program list and discards any Exception thrown.
 */
package com.telravo.app

import com.telravo.app.api.MiniProgramApi

/** 刷新小程序列表 */
private suspend fun refreshMiniProgramTask() {
    // The caller gets no signal that the refresh failed.
    try {
        MiniProgramApi.refresh()
    } catch (e: Exception) {}
}
