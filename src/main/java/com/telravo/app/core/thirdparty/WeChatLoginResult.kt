/*
 * Outcome of a WeChat login: an auth code, a cancellation with no text, or an error carrying
 * display text.
 */
package com.telravo.app.core.thirdparty

/** 微信授权登录结果；用户取消单列，不带文案。 */
sealed class WeChatLoginResult {
    /** 授权成功，[authCode] 交给后端换登录态 */
    data class Success(val authCode: String) : WeChatLoginResult()
    data object Cancelled : WeChatLoginResult()
    data class Error(val message: String) : WeChatLoginResult()
}
