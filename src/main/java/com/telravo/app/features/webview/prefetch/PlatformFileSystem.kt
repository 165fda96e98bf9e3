/*
 * Keeps the application context for the prefetch layer; reading appContext before initContext has
 * run throws, because it is lateinit.
 */
package com.telravo.app.features.webview.prefetch

import android.content.Context

/** WebView 预取层使用的文件系统入口：持有 ApplicationContext（MainActivity 启动时注入） */
object PlatformFileSystem {
    lateinit var appContext: Context
        private set

    fun initContext(context: Context) {
        appContext = context.applicationContext
    }
}
