/*
 * Shows system toasts from any thread by posting to a main-looper Handler. Before initContext
 * runs, every call returns without showing anything. The named variants all end in a short toast,
 * so error, success, warning and info look the same.
 */
package com.telravo.app.core.ui

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/**
 * 全局轻提示：任意线程可调用，统一切到主线程弹系统 Toast。
 * 需先在 Activity 启动时 [initContext]；未初始化时静默丢弃。
 */
object AppToast {

    private var appContext: Context? = null
    /**
     * Bound to the main looper so makeText and show run on the UI thread whatever thread calls.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    fun initContext(context: Context) {
        // Keeps the application context so no activity outlives itself here.
        appContext = context.applicationContext
    }

    /**
     * Short duration; showLong and the variants below route through the same post.
     */
    fun show(message: String) = post(message, Toast.LENGTH_SHORT)

    fun showLong(message: String) = post(message, Toast.LENGTH_LONG)

    fun showError(message: String) = show(message)

    fun showSuccess(message: String) = show(message)

    fun success(message: String) = show(message)

    fun warning(message: String) = show(message)

    fun info(message: String) = show(message)

    private fun post(message: String, duration: Int) {
        // The context check comes before the blank check, so nothing is queued when uninitialized.
        val context = appContext ?: return
        // Blank messages are dropped so callers can pass a server msg without checking it.
        if (message.isBlank()) return
        // The context is captured now, and the toast appears when the main thread runs the posted
        // block.
        mainHandler.post { Toast.makeText(context, message, duration).show() }
    }
}
