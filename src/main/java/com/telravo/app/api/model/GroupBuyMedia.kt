/*
 * Holds one serializable media item: a numeric type code, a URL, and a cover image URL.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMedia(
    val type: Int = 1,
    val url: String = "",
    val cover: String = ""
)
