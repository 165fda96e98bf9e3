/*
 * Deserializes a group-buy provider notice; every field has a default, so absent JSON keys decode,
 * and createTime stays null when missing.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyProviderNotice(
    val type: String = "",
    val title: String = "",
    val content: String = "",
    @SerialName("biz_id") val bizId: String = "",
    val readonly: Boolean = true,
    @SerialName("create_time") val createTime: String? = null,
)
