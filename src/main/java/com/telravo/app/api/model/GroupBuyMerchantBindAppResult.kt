/*
 * Holds the decoded result of binding a merchant to an app user account.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantBindAppResult(
    @SerialName("realname_ok") val realnameOk: Boolean = false,
    @SerialName("user_id") val userId: String = "",
    @SerialName("user_no") val userNo: String = "",
    val nickname: String = "",
)
