/*
 * Holds only a weak reference to the bound activity, so play silently does nothing before
 * bindActivity or after that activity is collected. Each accepted play adds its own full-screen
 * VideoView on the UI thread.
 */
package com.telravo.app.features.gift.effect

import android.net.Uri
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.VideoView
import androidx.activity.ComponentActivity
import com.telravo.app.core.config.AppConfig
import java.lang.ref.WeakReference

/**
 * 全屏礼物动效播放器：在宿主 Activity 的内容层上叠一个视频层播放 MP4 动效，播完移除。
 * 其它格式的动效只记日志，不播放。
 */
object GiftEffectPlayer {
    private var activityRef: WeakReference<ComponentActivity>? = null

    fun bindActivity(activity: ComponentActivity) {
        activityRef = WeakReference(activity)
    }

    fun play(url: String) {
        val activity = activityRef?.get() ?: return
        // The query string is ignored, so "fx.mp4?v=2" is accepted.
        if (!url.substringBefore('?').endsWith(".mp4", ignoreCase = true)) {
            if (AppConfig.App.debug) println("🟡 [GiftEffect] 不支持的动效格式: $url")
            return
        }
        activity.runOnUiThread {
            val root = activity.findViewById<ViewGroup>(android.R.id.content) ?: return@runOnUiThread
            val view = VideoView(activity)
            root.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            val remove = { root.removeView(view) }
            view.setOnCompletionListener { remove() }
            // Returning true marks the error as handled; either listener detaches the view, so no
            // blank overlay stays on top.
            view.setOnErrorListener { _, _, _ -> remove(); true }
            view.setVideoURI(Uri.parse(url))
            view.start()
        }
    }
}
