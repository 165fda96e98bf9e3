/*
 * Pairs a payment state with an optional message; paid means PAID.
 */
package com.telravo.app.features.shop

/**
 * 支付尝试结果。
 */
data class ShopPayAttempt(
    val state: ShopPayState,
    val message: String = "",
) {
    val paid: Boolean get() = state == ShopPayState.PAID
}
