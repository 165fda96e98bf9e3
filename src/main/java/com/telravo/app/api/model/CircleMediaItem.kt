/*
 * Holds a media entry's type and URL strings for kotlinx serialization; either field decodes as an
 * empty string when absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class CircleMediaItem(
    val type: String = "",
    val url: String = ""
)
