/*
 * Models the outcomes of an Apple login attempt: success with its tokens, cancellation, or an
 * error message.
 */
package com.telravo.app.core.thirdparty

/**
 * Sealed, so a when expression over it must cover Success, Cancelled and Error.
 */
sealed class AppleLoginResult {
    /** 登录成功 */
    data class Success(
        val authorizationCode: String,
        val identityToken: String,
        val userIdentifier: String
    ) : AppleLoginResult()
    /** 用户取消 */
    data object Cancelled : AppleLoginResult()
    /** 失败 */
    data class Error(val message: String) : AppleLoginResult()
}
