// Stand-in for the Douyin open SDK's API object (com.bytedance.sdk.open, not served), written from
// the app's calls: no Douyin app is here, so nothing is authorized.
package com.bytedance.sdk.open.douyin.api

import android.app.Activity
import android.content.Intent
import com.bytedance.sdk.open.aweme.authorize.model.Authorization
import com.bytedance.sdk.open.aweme.common.handler.IApiEventHandler

class DouYinOpenApi internal constructor(private val activity: Activity) {

    /** Hands the request to the Douyin app; there is none, so it is never sent. */
    fun authorize(request: Authorization.Request): Boolean = false

    fun isAppInstalled(): Boolean = false

    /** Answers the handler with a not-signed-in authorization response. */
    fun handleIntent(intent: Intent?, handler: IApiEventHandler?): Boolean {
        if (handler == null) return false
        if (intent == null) {
            handler.onErrorIntent(intent)
            return false
        }
        handler.onResp(Authorization.Response().apply {
            errorCode = Authorization.ERROR_NOT_SIGNED_IN
            errorMsg = "未登录抖音"
        })
        return true
    }
}
