// Stand-in for the short-drama SDK's models (com.bytedance.sdk.djx, not served), written from the
// fields and values the app reads.
package com.bytedance.sdk.djx.model

import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaListener
import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener

class DJXDrama {
    class CoverImage(val url: String?)

    var id: Long = 0
    var title: String? = null
    var coverImage: String? = null
    var coverImages2: List<CoverImage>? = null
    var total: Int = 0
    var index: Int = 0
    var type: String? = null
    var levelLabel: Int = 0
    var favoriteCount: Int = 0
    var status: Int = 0
    var isPotential: Boolean = false
    var createTime: Long = 0
}

class DJXError(val code: Int, val msg: String?) {
    override fun toString() = "DJXError(code=$code, msg=$msg)"

    companion object {
        const val NOT_INITIALIZED = -1
        const val NOT_SIGNED_IN = -2
    }
}

class DJXOthers

class DJXUser

enum class DJXDramaUnlockAdMode { MODE_COMMON }

/** Player settings: the free episodes, the unlock rule and the page's custom view are kept; the rest is taken and not kept. */
class DJXDramaDetailConfig private constructor(val freeSet: Int, val unlockListener: IDJXDramaUnlockListener?) {
    var listener: IDJXDramaListener? = null
        private set

    fun hideRewardDialog(hide: Boolean) = this
    fun adListener(listener: IDJXAdListener?) = this
    fun listener(listener: IDJXDramaListener?) = apply { this.listener = listener }

    companion object {
        @JvmStatic
        fun obtain(mode: DJXDramaUnlockAdMode, freeSet: Int, unlockListener: IDJXDramaUnlockListener?) = DJXDramaDetailConfig(freeSet, unlockListener)
    }
}
