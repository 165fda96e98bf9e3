/*
 * Handles the WeChat SDK callback after a payment. It maps the response code to a payment result,
 * passes that result to WeChatPay.deliverResult and brings the main screen forward before closing.
 * onCreate gets the API from WeChatPay.ensureApi and lets it dispatch the intent to onReq or
 * onResp, and requests close the activity without delivering anything.
 */
package com.telravo.app.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.telravo.app.MainActivity
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.payment.WeChatPay
import com.telravo.app.core.payment.WeChatPayResult
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

/**
 * 微信支付回调 Activity。
 *
 * 收到回调后转发结果给 [WeChatPay.deliverResult]，再回到应用主界面。
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 用 ensureApi() 取得 IWXAPI；拿不到时丢弃本次支付回调。
        val api = WeChatPay.ensureApi(applicationContext)
        if (api == null) {
            if (AppConfig.App.debug) {
                println("\ud83d\udfe1 [WXPayEntryActivity] IWXAPI 不可用，本次支付回调被丢弃")
            }
            finish()
            return
        }
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // For other codes, an empty errStr counts the same as null, so code -1 with "" gives
            // the message "支付失败(-1)".
            val result = when (resp.errCode) {
                BaseResp.ErrCode.ERR_OK -> WeChatPayResult.Success
                // Cancellation is reported as a Failed result with its own message, not as a
                // separate outcome.
                BaseResp.ErrCode.ERR_USER_CANCEL -> WeChatPayResult.Failed("用户取消支付")
                else -> WeChatPayResult.Failed(resp.errStr?.takeIf { it.isNotEmpty() } ?: "支付失败(${resp.errCode})")
            }
            WeChatPay.deliverResult(result)
        }
        // The return to the main screen happens for every response, including ones that are not
        // payment responses.
        returnToApp()
        finish()
    }

    /** 微信返回后把用户送回应用主界面。 */
    private fun returnToApp() {
        try {
            // SINGLE_TOP reuses MainActivity when it is already on top instead of stacking a new
            // copy. A failed start is only logged, and only in debug builds.
            startActivity(
                Intent(this, MainActivity::class.java).addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
                )
            )
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("\ud83d\udfe1 [WXPayEntryActivity] " + "回到 App 失败: ${e.message}")
            }
        }
    }

    private companion object {
        const val TAG = "WXPayEntryActivity"
    }
}
