/*
 * Decodes a region with its max and occupied counts, both defaulting to zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyProviderRegionBusiness(
    val region: GroupBuyProviderRegionInfo? = null,
    val max: Int = 0,
    val occupied: Int = 0,
)
