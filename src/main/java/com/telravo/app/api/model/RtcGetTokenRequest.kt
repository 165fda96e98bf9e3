/*
 * Serializable request body naming the room and user; userName defaults to empty when omitted.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class RtcGetTokenRequest(
    val roomID: String,
    val userID: String,
    val userName: String = ""
)
