// Stand-in for the short-drama SDK's widget parameters (com.bytedance.sdk.djx, not served),
// written from the app's builder calls. The stand-in's empty feed uses none of the settings, so
// they are taken and not kept; the player's are kept for the player page.
package com.bytedance.sdk.djx.params

import android.view.View
import com.bytedance.sdk.djx.interfaces.listener.IDJXDrawListener
import com.bytedance.sdk.djx.model.DJXDramaDetailConfig

class DJXWidgetDrawParams private constructor() {
    fun adOffset(offset: Int) = this
    fun drawContentType(type: Int) = this
    fun drawChannelType(type: Int) = this
    fun hideChannelName(hide: Boolean) = this
    fun dramaFree(free: Int) = this
    fun detailConfig(config: DJXDramaDetailConfig?) = this
    fun hideClose(hide: Boolean, listener: View.OnClickListener?) = this
    fun listener(listener: IDJXDrawListener?) = this

    companion object {
        @JvmStatic fun obtain() = DJXWidgetDrawParams()
    }
}

class DJXWidgetDramaDetailParams private constructor(val dramaId: Long, val index: Int, val config: DJXDramaDetailConfig) {
    companion object {
        @JvmStatic
        fun obtain(dramaId: Long, index: Int, config: DJXDramaDetailConfig) = DJXWidgetDramaDetailParams(dramaId, index, config)
    }
}
