/*
 * Holds the two recharge type strings and a set containing both.
 */
package com.telravo.app.features.webview.jsbridge

/**
 * [BUSINESS] 充值类型标识。
 */
object RechargeType {
    const val COIN = "coin"
    const val BALANCE = "balance"
    val ALL = setOf(COIN, BALANCE)
}
