/*
 * Models a payment outcome: a success object, or a failure with a reason.
 */
package com.telravo.app.core.payment

/**
 * WeChat payment result.
 */
sealed class WeChatPayResult {
    data object Success : WeChatPayResult()
    data class Failed(val reason: String) : WeChatPayResult()
}
