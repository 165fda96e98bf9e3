/*
 * One blacklist entry: who blocked whom, the blocked user's profile and when.
 */
package com.telravo.app.openim

import kotlinx.serialization.Serializable

@Serializable
data class OpenIMBlackInfo(
    val ownerUserID: String = "",
    val blockUserID: String = "",
    val nickname: String = "",
    val faceURL: String = "",
    val createTime: Long = 0L,
    val ex: String = ""
)
