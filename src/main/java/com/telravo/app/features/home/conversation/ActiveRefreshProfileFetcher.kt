/*
 * Fetches own-profile info once during active refresh and discards the result; an Exception is
 * swallowed and printed only under the debug flag, so it never reaches the caller.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.api.MineApi
import com.telravo.app.core.config.AppConfig

/**
 * activeRefresh 起手：拉一次「我的信息」；失败仅打日志，不阻塞下游刷新。
 */
internal class ActiveRefreshProfileFetcher {

    /** 拉一次「我的信息」。 */
    suspend operator fun invoke() {
        try {
            MineApi.getInfo()
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [ConvScreenModel] 首屏拉取个人信息失败: ${e.message}")
        }
    }
}
