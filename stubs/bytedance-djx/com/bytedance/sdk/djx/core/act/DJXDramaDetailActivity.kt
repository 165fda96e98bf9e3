// Stand-in for the short-drama SDK's player page (com.bytedance.sdk.djx, not served): there is no
// drama content here, so no player opens.
package com.bytedance.sdk.djx.core.act

import com.bytedance.sdk.djx.params.DJXWidgetDramaDetailParams

object DJXDramaDetailActivity {
    @JvmStatic fun startWithParams(params: DJXWidgetDramaDetailParams) {}
}
