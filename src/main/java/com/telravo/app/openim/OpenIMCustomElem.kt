/*
 * Serializable custom message element: the business payload, its extension and a description.
 */
package com.telravo.app.openim

import kotlinx.serialization.Serializable

@Serializable
data class OpenIMCustomElem(
    val data: String = "",
    val extension: String = "",
    val description: String = ""
)
