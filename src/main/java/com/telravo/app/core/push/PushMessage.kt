package com.telravo.app.core.push

import kotlinx.serialization.Serializable

/**
 * Push notification payload model.
 *
 * Every field is optional and defaults to null, so missing fields in a payload still decode.
 */
@Serializable
data class PushMessage(
    val target: String? = null,
    val conversationId: String? = null,
    val url: String? = null,
    val title: String? = null,
    val body: String? = null,
    val peerUserId: String? = null,
    val senderName: String? = null,
    val senderFace: String? = null,
    val conversationType: Int? = null,
    val peerGroupId: String? = null,
    val groupName: String? = null,
    val groupFace: String? = null,
    val roomId: String? = null,
    val callType: String? = null,
    val inviterId: String? = null,
    val inviteTime: Long? = null,
)
