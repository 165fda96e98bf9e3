/*
 * A user's online status (1 online, 0 offline) and the platforms they are online on.
 */
package com.telravo.app.openim

import kotlinx.serialization.Serializable

@Serializable
data class OpenIMUserStatusInfo(
    val userID: String = "",
    val status: Int = 0,
    val platformIDs: List<Int> = emptyList()
)
