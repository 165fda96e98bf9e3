/*
 * Models one reply record that kotlinx.serialization decodes, with SerialName mapping the
 * snake_case JSON keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a missing key decodes to zero or an empty string instead of
 * failing.
 */
@Serializable
data class ShopCommentReply(
    val id: Long = 0,
    val content: String = "",
    @SerialName("is_merchant") val isMerchant: Int = 0,
    val nickname: String = "",
    val portrait: String = "",
    @SerialName("create_time") val createTime: String = "",
)
