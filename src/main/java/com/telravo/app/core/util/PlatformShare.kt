/*
 * Opens the system share chooser with plain text; bindActivity must run first, because share does
 * nothing while no live Activity is bound.
 */
package com.telravo.app.core.util

import android.app.Activity
import android.content.Intent
import java.lang.ref.WeakReference

/**
 * 系统分享面板。先 [bindActivity]，之后调用 [share] 以纯文本分享（标题 + 正文 + 链接）。
 */
object PlatformShare {

    private var activityRef: WeakReference<Activity>? = null

    fun bindActivity(activity: Activity) {
        activityRef = WeakReference(activity)
    }

    /** 未绑定 Activity 时忽略。[url] 为空或已包含在正文中时不重复附加。 */
    fun share(title: String, text: String, url: String) {
        val activity = activityRef?.get() ?: return
        // Example: text "see" with url "u" becomes "see\nu", but if the text already contains "u"
        // it is sent unchanged.
        val body = if (url.isBlank() || text.contains(url)) text else "$text\n$url"
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, body)
        }
        // Any failure to start the chooser is swallowed, so the caller never sees it.
        runCatching { activity.startActivity(Intent.createChooser(intent, title)) }
    }
}
