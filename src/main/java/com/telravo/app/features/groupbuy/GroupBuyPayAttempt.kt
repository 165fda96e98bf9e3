package com.telravo.app.features.groupbuy

/**
 * 拼单支付尝试结果。
 */
data class GroupBuyPayAttempt(
    val paid: Boolean,
    val message: String = "",
    val uncertain: Boolean = false
)
