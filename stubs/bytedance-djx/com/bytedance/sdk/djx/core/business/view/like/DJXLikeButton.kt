// Stand-in for the short-drama SDK's like button (com.bytedance.sdk.djx, not served), written
// from the app's call: a plain View that takes an icon size.
package com.bytedance.sdk.djx.core.business.view.like

import android.content.Context
import android.view.View

class DJXLikeButton(context: Context) : View(context) {
    fun setIconSizePx(px: Int) {
        minimumWidth = px
        minimumHeight = px
        requestLayout()
    }
}
