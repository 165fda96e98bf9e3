/*
 * Serializable review tag holding a name and count; missing fields decode to empty and zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyReviewTag(
    val name: String = "",
    val count: Int = 0
)
