/*
 * Serializable payload for a call invitation from one inviter to a list of invitees.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * Blank defaults let groupID, platform and deviceID be left out of decoded input.
 */
@Serializable
data class RtcInitiateCallRequest(
    val inviterID: String,
    val inviteeIDs: List<String>,
    val callType: String,
    val sessionType: Int,
    val groupID: String = "",
    val platform: String = "",
    val deviceID: String = "",
)
