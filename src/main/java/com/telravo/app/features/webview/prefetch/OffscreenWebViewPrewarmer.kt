/*
 * Only the first initContext call in the process schedules a throwaway WebView on the main thread;
 * the warmed flag makes every later call return at once.
 */
package com.telravo.app.features.webview.prefetch

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.WebView

/**
 * 离屏预热 WebView：启动时在主线程创建并销毁一个 WebView，
 * 让内核提前加载，首次打开网页页面时更快。
 */
object OffscreenWebViewPrewarmer {
    private var warmed = false

    fun initContext(context: Context) {
        if (warmed) return
        warmed = true
        // The application context keeps the posted task from holding on to an Activity.
        val appContext = context.applicationContext
        Handler(Looper.getMainLooper()).post {
            WebView(appContext).destroy()
        }
    }
}
