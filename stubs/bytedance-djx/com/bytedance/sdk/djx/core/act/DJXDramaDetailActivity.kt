// Stand-in for the short-drama SDK's player page (com.bytedance.sdk.djx, not served): a plain page
// that names the drama and episode from the SDK's catalogue, plays the free episodes (recorded in
// the watch history) and leaves the others locked, asking the app's unlock rule how many one ad
// would open (no ad is shown here); it mounts the app's custom view as the SDK does.
package com.bytedance.sdk.djx.core.act

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.bytedance.sdk.djx.DJXSdk
import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams

class DJXDramaDetailActivity : Activity() {
    companion object {
        @Volatile private var pending: DJXWidgetDramaDetailParams? = null

        @JvmStatic fun startWithParams(params: DJXWidgetDramaDetailParams) {
            val context = DJXSdk.context ?: return
            pending = params
            context.startActivity(Intent(context, DJXDramaDetailActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val params = pending
        val drama = params?.let { p -> DJXSdk.dramas.firstOrNull { it.id == p.dramaId } }
        if (params == null || drama == null) return finish()
        val episode = params.index
        val free = episode <= params.config.freeSet
        val root = FrameLayout(this).apply { setBackgroundColor(Color.BLACK) }
        val text = if (free) "《${drama.title}》第${episode}集"
        else "第${episode}集未解锁，看广告可解锁${params.config.unlockListener?.unlockEpisodes(drama, episode) ?: 1}集"
        root.addView(TextView(this).apply { this.text = text; setTextColor(Color.WHITE); gravity = Gravity.CENTER },
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        if (free) {
            drama.index = episode
            DJXSdk.history.remove(drama)
            DJXSdk.history.add(0, drama)
        }
        val series = mutableMapOf<String, Any>("drama_id" to drama.id, "title" to drama.title.orEmpty(), "total" to drama.total,
            "status" to drama.status, "index" to episode, "cover_image" to drama.coverImage.orEmpty())
        params.config.listener?.createCustomView(root, series)?.let { root.addView(it) }
        setContentView(root)
    }
}
