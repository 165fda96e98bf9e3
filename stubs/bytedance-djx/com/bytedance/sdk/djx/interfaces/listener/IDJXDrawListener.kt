// Stand-in for the short-drama SDK's listeners (com.bytedance.sdk.djx, not served), written from
// the app's overrides; every callback is a no-op unless overridden. With no drama and no ad in the
// stand-in, none of them is called.
package com.bytedance.sdk.djx.interfaces.listener

import android.view.View
import android.view.ViewGroup
import com.bytedance.sdk.djx.model.DJXDrama

abstract class IDJXDrawListener {
    open fun onDJXPageChange(index: Int, map: Map<String, Any>?) {}
    open fun createCustomView(container: ViewGroup?, map: Map<String, Any>?): View? = null
}

abstract class IDJXDramaListener {
    open fun createCustomView(container: ViewGroup?, map: MutableMap<String, Any>?): View? = null
}

abstract class IDJXAdListener {
    open fun onDJXAdRequest(map: MutableMap<String, Any>?) {}
    open fun onDJXAdRequestSuccess(map: MutableMap<String, Any>?) {}
    open fun onDJXAdRequestFail(code: Int, message: String?, map: MutableMap<String, Any>?) {}
    open fun onDJXAdFillFail(map: MutableMap<String, Any>?) {}
    open fun onDJXAdShow(map: MutableMap<String, Any>?) {}
    open fun onDJXAdPlayStart(map: MutableMap<String, Any>?) {}
    open fun onDJXAdPlayPause(map: MutableMap<String, Any>?) {}
    open fun onDJXAdPlayContinue(map: MutableMap<String, Any>?) {}
    open fun onDJXAdPlayComplete(map: MutableMap<String, Any>?) {}
    open fun onDJXAdClicked(map: MutableMap<String, Any>?) {}
    open fun onRewardVerify(map: MutableMap<String, Any>?) {}
    open fun onSkippedVideo(map: MutableMap<String, Any>?) {}
}

/** Asked, at a locked episode, how many episodes one unlock opens (the app's DefaultUnlockListener). */
interface IDJXDramaUnlockListener {
    fun unlockEpisodes(drama: DJXDrama, episode: Int): Int
}
