package com.telravo.app.features.forward

import kotlinx.serialization.Serializable

/** 最近转发过的会话（本地持久化，按 [timestamp] 倒序显示）。 */
@Serializable
data class RecentForwardItem(
    val conversationID: String,
    val showName: String,
    val faceURL: String,
    val conversationType: Int,
    val userID: String = "",
    val groupID: String = "",
    val timestamp: Long = 0L,
)
