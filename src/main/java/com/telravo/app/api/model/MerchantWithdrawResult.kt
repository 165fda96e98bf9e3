/*
 * Plain data class pairing a result message with a withdrawal number.
 */
package com.telravo.app.api.model

data class MerchantWithdrawResult(
    val message: String,
    val withdrawNo: String,
)
