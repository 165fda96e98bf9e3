/*
 * Decoded payment sync reply; absent fields default to empty text or false.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ShopSyncPayResult(
    val status: String = "",
    val paid: Boolean = false,
    val source: String = "",
)
