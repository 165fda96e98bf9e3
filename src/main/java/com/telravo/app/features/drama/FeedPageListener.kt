/*
 * Connects the DJX draw feed to app code. Page changes go to the replaceable onPageChanged lambda,
 * and custom view requests are answered by createShareOverlay.
 */
package com.telravo.app.features.drama

import android.view.View
import android.view.ViewGroup

import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener

/**
 * DJX 翻页 listener：通过 [onPageChanged] 回调翻页 index。
 */
internal class FeedPageListener : IDJXDrawListener() {

    /**
     * It defaults to a no-op until a handler is assigned.
     */
    @Volatile
    var onPageChanged: (Int) -> Unit = {}

    override fun onDJXPageChange(index: Int, map: Map<String, Any>?) {
        onPageChanged(index)
    }

    override fun createCustomView(container: ViewGroup?, map: Map<String, Any>?): View? {
        return createShareOverlay(container, map)
    }
}
