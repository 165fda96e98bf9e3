/*
 * Wraps shop categories with a separate total; absent fields decode to empty list and zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ShopCategoryList(
    val list: List<ShopCategory> = emptyList(),
    val total: Int = 0
)
