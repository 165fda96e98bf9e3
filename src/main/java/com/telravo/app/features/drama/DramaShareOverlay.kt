/*
 * Builds a transparent overlay from plain Android views at runtime, with sizes converted through
 * dp() using the density read at construction. Callers add a share button and then one of two
 * bottom bars. Each bind call appends a new child, so calling the same bind twice stacks two
 * copies. The share button sits at the vertical centre of the end edge, and both bottom bars share
 * one set of bottom layout params.
 */
package com.telravo.app.features.drama

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * 短剧播放页上的自定义浮层（SDK 的 createCustomView 返回它）：
 * 右侧「分享」按钮；底部详情页显示选集栏，滑滑流显示「观看完整短剧」入口栏。
 * [videoAspect] 为视频宽/高，0 表示未知。
 */
internal class DramaShareOverlay(context: Context, val videoAspect: Float) : FrameLayout(context) {
    private val density = resources.displayMetrics.density
    /**
     * Converts dp to pixels and truncates toward zero: at density 2.75, dp(14) is 38.5, which
     * becomes 38 px.
     */
    private fun dp(v: Int) = (v * density).toInt()

    /** 右侧分享按钮：点击回调 [onShare]。 */
    fun bindShareButton(item: DramaItem, onShare: () -> Unit) {
        val button = TextView(context).apply {
            text = "分享"
            setTextColor(Color.WHITE)
            textSize = 13f
            gravity = Gravity.CENTER
            // The colour is ARGB, so 0x66 in the alpha byte gives black at about 40% opacity. The
            // 18dp corners are half the 36dp height, which makes the button a pill.
            background = GradientDrawable().apply { cornerRadius = dp(18).toFloat(); setColor(0x66000000) }
            contentDescription = "分享《${item.title}》"
            setOnClickListener { onShare() }
        }
        // Anchoring to the end edge at vertical centre keeps the button clear of the 44dp bars
        // placed at the bottom.
        addView(button, LayoutParams(dp(56), dp(36), Gravity.END or Gravity.CENTER_VERTICAL).apply { marginEnd = dp(12) })
    }

    /** 详情页底部选集栏：文字 + 「^」。 */
    fun bindEpisodeBar(label: String) {
        addView(bottomBar(label, null, ChevronUpView(context)), bottomParams())
    }

    /** 滑滑流底部入口栏：播放三角 + 文字 + 状态标签。 */
    fun bindEnterBar(label: String, tag: String?) {
        val bar = bottomBar(label, tag, null)
        // Index 0 inserts the triangle before the label TextView that bottomBar has already added.
        bar.addView(PlayTriangleView(context), 0, LinearLayout.LayoutParams(dp(14), dp(14)).apply { marginEnd = dp(6) })
        addView(bar, bottomParams())
    }

    /**
     * The label gets zero width with weight 1, so it fills the leftover space and pushes the
     * optional tag and trailing view to the end edge.
     */
    private fun bottomBar(label: String, tag: String?, trailing: View?) = LinearLayout(context).apply {
        orientation = LinearLayout.HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        setPadding(dp(14), 0, dp(14), 0)
        background = GradientDrawable().apply { cornerRadius = dp(8).toFloat(); setColor(0x4D000000) }
        addView(TextView(context).apply {
            text = label
            setTextColor(Color.WHITE)
            textSize = 14f
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // The tag is added only when non-null and uses its wrap-content default size, after the
        // label.
        if (tag != null) addView(TextView(context).apply {
            text = tag
            setTextColor(Color.WHITE)
            textSize = 11f
            setPadding(dp(6), dp(2), dp(6), dp(2))
            background = GradientDrawable().apply { cornerRadius = dp(4).toFloat(); setColor(0xFFA855F7.toInt()) }
        })
        // Only the episode bar passes a trailing view (the chevron). The enter bar passes null and
        // gets its icon at the start instead.
        if (trailing != null) addView(trailing, LinearLayout.LayoutParams(dp(20), dp(20)))
    }

    /**
     * The result is full width minus 12dp on each side, 44dp tall, and lifted 16dp above the
     * bottom edge.
     */
    private fun bottomParams() = LayoutParams(LayoutParams.MATCH_PARENT, dp(44), Gravity.BOTTOM).apply {
        setMargins(dp(12), 0, dp(12), dp(16))
    }
}
