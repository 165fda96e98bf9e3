// Stand-in for the Douyin open SDK's request and response bases (com.bytedance.sdk.open, not
// served), written from the fields the app reads.
package com.bytedance.sdk.open.aweme.common.model

abstract class BaseReq {
    abstract val type: Int
}

abstract class BaseResp {
    abstract val type: Int
    var errorCode: Int = 0
    var errorMsg: String? = null
    val isSuccess: Boolean get() = errorCode == 0
}
