/*
 * Serializable record of one merchant reply to a review; missing id or content decode as empty
 * strings, and a missing create_time as null.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantReviewReply(
    val id: String = "",
    val content: String = "",
    @SerialName("create_time") val createTime: String? = null,
)
