/*
 * Deserializes a list of region options; a missing list key gives an empty list.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyRegionList(
    val list: List<GroupBuyRegionOption> = emptyList(),
)
