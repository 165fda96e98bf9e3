// Stand-in for the Douyin open SDK's callback handler (com.bytedance.sdk.open, not served),
// written from DouYinEntryActivity's overrides.
package com.bytedance.sdk.open.aweme.common.handler

import android.content.Intent
import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp

interface IApiEventHandler {
    fun onReq(req: BaseReq?)
    fun onResp(resp: BaseResp?)
    fun onErrorIntent(intent: Intent?)
}
