package com.telravo.app.features.shop

/**
 * 确认页支付结果：区分已支付、超时与结果不确定。
 */
data class ShopConfirmPayResult(
    val paid: Boolean,
    val timeout: Boolean = false,
    val message: String = "",
    val uncertain: Boolean = false,
)
