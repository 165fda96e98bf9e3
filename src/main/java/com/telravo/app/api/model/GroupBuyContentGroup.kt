/*
 * Holds a named list of content items; JSON without group_name or items decodes to an empty name
 * and empty list.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyContentGroup(
    @SerialName("group_name") val groupName: String = "",
    val items: List<GroupBuyContentItem> = emptyList(),
)
