/*
 * Defines compile-time Int constants, so they can serve as when-branch labels.
 */
package com.telravo.app.api.model

/** 团购商户订单状态码 */
object GroupBuyMerchantOrderStatus {
    const val PENDING = 10
    const val PAID = 20
    /**
     * The value 25 sits between PAID and COMPLETED.
     */
    const val PARTIAL = 25
    const val COMPLETED = 30
    const val REFUNDING = 40
    const val REFUNDED = 50
    const val CLOSED = 60
}
