/*
 * Either Success or Failed carrying a user-facing reason text.
 */
package com.telravo.app.core.payment

/**
 * 抖音支付结果。
 */
sealed class DouyinPayResult {
    data object Success : DouyinPayResult()
    data class Failed(val reason: String) : DouyinPayResult()
}
