/*
 * Chat-room signal payload; decoding requires roomID and groupID, roomType may be absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class RtcChatRoomSignal(
    val roomID: String,
    val groupID: String,
    val roomType: String = "",
)
