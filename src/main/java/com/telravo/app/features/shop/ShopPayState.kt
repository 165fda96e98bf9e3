package com.telravo.app.features.shop

/**
 * Only PAID makes ShopPayAttempt.paid true; the other states are not treated as paid.
 */
enum class ShopPayState {
    PAID,        // 已付款
    LAUNCHED,    // 已唤起支付
    TIMEOUT,     // 超时
    FAILED,      // 失败
}
