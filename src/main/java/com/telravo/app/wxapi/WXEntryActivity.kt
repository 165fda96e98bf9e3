/*
 * Handles the WeChat SDK callback after a login request. It turns an authorization response into a
 * login result, hands that result to the current login manager and then closes. onCreate passes
 * the launching intent to the manager's API, which calls back onReq or onResp, and every path ends
 * in finish().
 */
package com.telravo.app.wxapi

import android.app.Activity
import android.os.Bundle
import com.telravo.app.core.thirdparty.WeChatLoginManager
import com.telravo.app.core.thirdparty.WeChatLoginResult
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信登录回调 Activity。
 *
 * 把微信回传的 [com.tencent.mm.opensdk.modelmsg.SendAuth.Resp] 转成 [WeChatLoginResult]
 * 交给当前的 [WeChatLoginManager]。
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val manager = WeChatLoginManager.current
        // With no current manager there is no API to parse the intent and nothing to receive a
        // result, so the activity closes at once.
        if (manager == null) {
            finish()
            return
        }
        manager.wxApi.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        val manager = WeChatLoginManager.current
        if (resp != null && resp.type == ConstantsAPI.COMMAND_SENDAUTH && resp is SendAuth.Resp) {
            val result = when (resp.errCode) {
                // A successful response with a null code is still delivered, as Success with an
                // empty string.
                BaseResp.ErrCode.ERR_OK -> WeChatLoginResult.Success(resp.code ?: "")
                BaseResp.ErrCode.ERR_USER_CANCEL -> WeChatLoginResult.Cancelled
                else -> WeChatLoginResult.Error(resp.errStr ?: "微信登录失败 (${resp.errCode})")
            }
            // If the manager has gone since onCreate, the result is dropped. Responses that are
            // not SendAuth are never delivered.
            manager?.deliverResult(result)
        }
        finish()
    }
}
