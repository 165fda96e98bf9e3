/*
 * Supplies the drama detail page's custom view by delegating to createShareOverlay, with its third
 * argument set to true.
 */
package com.telravo.app.features.drama

import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener

/**
 * 详情页的自定义视图回调：返回分享浮层。
 */
internal object DetailShareListener : IDJXDramaListener() {
    override fun createCustomView(container: ViewGroup?, map: MutableMap<String, Any>?): View? = createShareOverlay(container, map, true)
}
