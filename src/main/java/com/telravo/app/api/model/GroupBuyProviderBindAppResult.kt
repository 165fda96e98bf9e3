/*
 * Holds the result of binding an app: user id, user number, nickname and a real-name flag, read
 * from snake_case JSON keys; absent keys become empty strings or false.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyProviderBindAppResult(
    @SerialName("user_id") val userId: String = "",
    @SerialName("user_no") val userNo: String = "",
    val nickname: String = "",
    @SerialName("realname_ok") val realnameOk: Boolean = false,
)
