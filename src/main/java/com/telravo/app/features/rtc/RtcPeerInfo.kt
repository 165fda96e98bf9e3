/*
 * Holds the remote party's userID, nickname and faceURL; startCall compares the userID to detect a
 * replaced call.
 */
package com.telravo.app.features.rtc

data class RtcPeerInfo(
    val userID: String,
    val nickname: String,
    val faceURL: String,
)
