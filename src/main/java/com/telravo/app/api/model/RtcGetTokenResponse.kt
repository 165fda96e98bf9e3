/*
 * Serializable token response; each field defaults to empty, so missing JSON keys still decode.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class RtcGetTokenResponse(
    val token: String = "",
    val roomID: String = "",
    val wsURL: String = ""
)
