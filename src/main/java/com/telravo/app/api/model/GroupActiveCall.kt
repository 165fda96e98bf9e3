/*
 * Serializable call snapshot whose fields default to empty or zero when absent from input.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupActiveCall(
    val roomID: String = "",
    val callType: String = "",
    val participantCount: Int = 0,
    val startTime: Long = 0
)
