/*
 * Serializable text message element holding a single content string.
 */
package com.telravo.app.openim

import kotlinx.serialization.Serializable

@Serializable
data class OpenIMTextElem(
    val content: String = ""
)
