/*
 * Holds one friend search result from JSON, defaulting absent fields to empty strings; riskLevel
 * is read under its camelCase key.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FriendSearchItem(
    @SerialName("user_id") val userId: String = "",
    val nickname: String = "",
    @SerialName("user_no") val userNo: String = "",
    val portrait: String = "",
    val source: String = "",
    val riskLevel: String = ""
)
