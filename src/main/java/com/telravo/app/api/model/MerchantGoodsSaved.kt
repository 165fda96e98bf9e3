/*
 * Holds a saved goods id plus a status, which defaults to -1, and a message.
 */
package com.telravo.app.api.model

data class MerchantGoodsSaved(
    val id: Long,
    val status: Int = -1,
    val message: String = "",
)
