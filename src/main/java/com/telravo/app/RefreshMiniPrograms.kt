/*
 * Refreshes the mini-program list; any Exception is swallowed, so it does not reach the caller.
 */
package com.telravo.app

import com.telravo.app.api.MiniProgramApi

/** 刷新小程序列表（失败忽略） */
internal suspend fun refreshMiniPrograms() {
    try {
        MiniProgramApi.refresh()
    } catch (e: Exception) {
    }
}
