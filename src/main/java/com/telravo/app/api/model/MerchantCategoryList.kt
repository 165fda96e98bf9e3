/*
 * Holds decoded merchant categories and a total; absent fields default to empty list and 0.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class MerchantCategoryList(
    val list: List<MerchantCategory> = emptyList(),
    val total: Int = 0
)
