/*
 * Serializable wrapper holding GroupBuyCategory items plus a separate total; absent fields decode
 * as empty/zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyCategoryList(
    val list: List<GroupBuyCategory> = emptyList(),
    val total: Int = 0
)
