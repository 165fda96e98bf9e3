/*
 * Clears local WebView data on logout. Cookies and web storage are cleared in separate runCatching
 * blocks, so a failure in the first still lets the second run. Failures are only logged in debug
 * builds, and push alias unbinding only logs.
 */
package com.telravo.app.core.service

import android.webkit.CookieManager
import android.webkit.WebStorage
import com.telravo.app.core.config.AppConfig

/**
 * 退出登录本地清理 — Android 平台实现。
 */
object LogoutCleaner {

    private const val TAG = "LogoutCleaner.Android"

    /**
     * 清理 WebView Cookie 与 WebStorage 数据；失败仅记录日志。
     */
    fun clearWebViewCookies() {
        runCatching {
            val mgr = CookieManager.getInstance()
            // The null callback ignores completion, and flush then writes the removal to
            // persistent storage.
            mgr.removeAllCookies(null)
            mgr.flush()
            if (AppConfig.App.debug) println("🟢 [$TAG] CookieManager.removeAllCookies 已触发")
        }.onFailure { e ->
            if (AppConfig.App.debug) println("🟡 [$TAG] 清理 Cookie 失败: ${e.message}")
        }
        runCatching {
            WebStorage.getInstance().deleteAllData()
            if (AppConfig.App.debug) println("🟢 [$TAG] WebStorage.deleteAllData 已触发")
        }.onFailure { e ->
            if (AppConfig.App.debug) println("🟡 [$TAG] 清理 WebStorage 失败: ${e.message}")
        }
    }

    /**
     * 取消本设备推送别名绑定。
     *
     * 尚未接入推送 SDK，此处仅记录日志占位。
     */
    fun unbindPushAlias(alias: String) {
        // Nothing is unbound here; a debug log is the only effect.
        if (AppConfig.App.debug)
            println("🟢 [$TAG] unbindPushAlias 待接入个推 SDK，当前仅日志占位 alias=$alias")
    }
}
