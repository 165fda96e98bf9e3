// Stand-in for the Douyin open SDK's authorization models (com.bytedance.sdk.open, not served),
// written from the app's calls: type 2 is an authorization, authCode carries the grant.
package com.bytedance.sdk.open.aweme.authorize.model

import com.bytedance.sdk.open.aweme.common.model.BaseReq
import com.bytedance.sdk.open.aweme.common.model.BaseResp

object Authorization {
    const val TYPE = 2
    const val ERROR_NOT_SIGNED_IN = -1

    class Request : BaseReq() {
        override val type: Int get() = TYPE
        var scope: String? = null
        var state: String? = null
    }

    class Response : BaseResp() {
        override val type: Int get() = TYPE
        var authCode: String? = null
        var state: String? = null
    }
}
