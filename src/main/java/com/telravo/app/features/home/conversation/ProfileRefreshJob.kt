/*
 * Calls MineApi.getInfo and ignores its result; any Exception is caught and logged only in debug
 * builds.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.api.MineApi
import com.telravo.app.core.config.AppConfig

/** 刷新个人信息 */
internal class ProfileRefreshJob {

    suspend fun refresh() {
        try {
            MineApi.getInfo()
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [ConvScreenModel] 刷新个人信息失败: ${e.message}")
        }
    }
}
