/*
 * Serializable pair of search and add icon strings, both defaulting to empty.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class MessageIconSettings(
    val search: String = "",
    val add: String = "",
)
