/*
 * Decodes a list of ShopAddress entries with a separate total, defaulting to empty and zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ShopAddressList(
    val list: List<ShopAddress> = emptyList(),
    val total: Int = 0,
)
