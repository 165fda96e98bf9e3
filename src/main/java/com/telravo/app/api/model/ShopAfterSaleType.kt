/*
 * Holds the after-sale type codes as plain string constants.
 */
package com.telravo.app.api.model

/** 售后类型 */
object ShopAfterSaleType {
    const val REFUND_ONLY = "refund_only"
    const val RETURN_REFUND = "return_refund"
}
