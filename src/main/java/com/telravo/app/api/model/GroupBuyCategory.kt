/*
 * Models a group-buy category as a serializable tree, mapping snake_case JSON keys and nesting
 * children of the same type.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON missing any key still decodes.
 */
@Serializable
data class GroupBuyCategory(
    val id: String = "",
    val name: String = "",
    val icon: String = "",
    @SerialName("parent_id") val parentId: String = "",
    @SerialName("deal_count") val dealCount: Int = 0,
    @SerialName("bg_gradient") val bgGradient: GroupBuyCategoryGradient? = null,
    val children: List<GroupBuyCategory> = emptyList(),
)
