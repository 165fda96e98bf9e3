/*
 * One voucher flow entry decoded with kotlinx.serialization; the snake_case keys action_text and
 * create_time map to camelCase properties, and any absent field decodes as an empty string.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyVoucherFlow(
    val id: String = "",
    val action: String = "",
    @SerialName("action_text") val actionText: String = "",
    @SerialName("create_time") val createTime: String = "",
    val remark: String = ""
)
