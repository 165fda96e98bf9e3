/*
 * Result of AlipayPay.pay; cancellation and unconfirmed payments also arrive as Failed.
 */
package com.telravo.app.core.payment

sealed class AlipayPayResult {
    /** 用户已完成支付。 */
    data object Success : AlipayPayResult()
    /** 支付失败或用户取消；[reason] 为失败原因。 */
    data class Failed(val reason: String) : AlipayPayResult()
}
