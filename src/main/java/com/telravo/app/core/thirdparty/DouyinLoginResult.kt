/*
 * Outcome of a Douyin login: an auth code, a cancellation with no text, or an error carrying
 * display text.
 */
package com.telravo.app.core.thirdparty

/** 抖音授权登录结果；用户取消单列，不带文案。 */
sealed class DouyinLoginResult {
    /** 授权成功，[authCode] 交给后端换登录态 */
    data class Success(val authCode: String) : DouyinLoginResult()
    data object Cancelled : DouyinLoginResult()
    data class Error(val message: String) : DouyinLoginResult()
}
