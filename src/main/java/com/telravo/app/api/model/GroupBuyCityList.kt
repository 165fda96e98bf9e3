/*
 * Wraps the decoded array of cities; a missing list key decodes to an empty list.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyCityList(
    val list: List<GroupBuyCity> = emptyList()
)
