/*
 * One content item with name, quantity, unit and a Long read from value_cents; any absent JSON
 * field decodes as empty or zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyContentItem(
    val name: String = "",
    val quantity: Int = 0,
    val unit: String = "",
    @SerialName("value_cents") val valueCents: Long = 0L,
)
