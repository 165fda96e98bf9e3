/*
 * Decoded JSON binding state with two flags and user identity fields; missing keys decode as false
 * or empty strings.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantAppBinding(
    val bound: Boolean = false,
    @SerialName("realname_ok") val realnameOk: Boolean = false,
    @SerialName("user_id") val userId: String = "",
    @SerialName("user_no") val userNo: String = "",
    val nickname: String = "",
)
