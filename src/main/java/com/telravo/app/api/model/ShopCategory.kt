/*
 * Serializable shop category record; absent JSON fields decode to zero or empty strings.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ShopCategory(
    val id: Long = 0,
    val name: String = "",
    val icon: String = ""
)
