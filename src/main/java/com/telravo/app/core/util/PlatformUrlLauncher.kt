/*
 * Opens a URL through a weakly held activity that bindActivity must set first. It tries one or
 * more intents in order and returns true at the first that starts. It returns false when the
 * activity is unbound or collected, or when no intent starts.
 */
package com.telravo.app.core.util

import android.content.Intent
import android.net.Uri

import androidx.activity.ComponentActivity

import com.telravo.app.core.config.AppConfig

import java.lang.ref.WeakReference

/**
 * Android 平台 [openUrl] 实现：通过绑定的 Activity 交给系统打开 URL。
 */
object PlatformUrlLauncher {
    private var activityRef: WeakReference<ComponentActivity>? = null

    fun bindActivity(activity: ComponentActivity) {
        activityRef = WeakReference(activity)
    }

    /**
     * @return true 表示已成功交给系统处理；false 表示未绑定 Activity 或没找到能处理的组件。
     */
    fun openUrl(url: String): Boolean {
        val activity = activityRef?.get() ?: return false
        val uri = Uri.parse(url)
        // tel: 先尝试拨号界面，再回退到 VIEW
        val intents = if (url.startsWith("tel:")) {
            listOf(Intent(Intent.ACTION_DIAL, uri), Intent(Intent.ACTION_VIEW, uri))
        } else {
            listOf(Intent(Intent.ACTION_VIEW, uri))
        }
        val isWeb = url.startsWith("http://") || url.startsWith("https://")
        for (intent in intents) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // 网页链接不做 resolveActivity 预检，直接尝试启动
            if (!isWeb && intent.resolveActivity(activity.packageManager) == null) continue
            try {
                activity.startActivity(intent)
                return true
            } catch (e: Exception) {
                AppLogger.e("PlatformUrlLauncher", "打开 URL 失败: $url", e)
            }
        }
        if (AppConfig.App.debug) {
            println("🟡 [PlatformUrlLauncher] 没有可处理该 URL 的应用: $url")
        }
        return false
    }
}
