/*
 * Holds the application context set by init and uses it to put plain text on the system clipboard.
 * copy does nothing if called before init or if the clipboard service cannot be obtained.
 */
package com.telravo.app.core.util

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context

/**
 * 平台剪贴板单例。
 * 先调用 [init] 传入 [Context]，之后即可在任意位置直接调用 [copy]。
 *
 * 只保存 ApplicationContext，避免持有 Activity。
 */
object PlatformClipboard {

    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
    }

    /** 将文本写入系统剪贴板；未初始化时忽略 */
    fun copy(text: String) {
        val ctx = appContext ?: return
        val clipboard = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        val clip = ClipData.newPlainText("paopao", text)
        clipboard.setPrimaryClip(clip)
    }
}
