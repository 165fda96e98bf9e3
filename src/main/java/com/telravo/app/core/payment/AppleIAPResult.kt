/*
 * Result of AppleIAP.purchase; the Android stub only ever returns Failed, never Success.
 */
package com.telravo.app.core.payment

sealed class AppleIAPResult {
    /** 购买成功。 */
    data class Success(val receipt: String, val productId: String) : AppleIAPResult()
    /** 支付失败或用户取消。 */
    data class Failed(val reason: String) : AppleIAPResult()
}
