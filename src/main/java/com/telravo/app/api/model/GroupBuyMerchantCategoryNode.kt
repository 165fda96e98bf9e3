/*
 * Holds one category tree node decoded by kotlinx.serialization, with child nodes nested
 * recursively in children.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to their zero or empty defaults, so a leaf node gets an empty children list.
 */
@Serializable
data class GroupBuyMerchantCategoryNode(
  val id: Long = 0,
  @SerialName("parent_id") val parentId: Long = 0,
  val name: String = "",
  @SerialName("icon_url") val iconUrl: String = "",
  val level: Int = 0,
  val children: List<GroupBuyMerchantCategoryNode> = emptyList(),
)
