/*
 * Holds one group-buy notification record decoded with kotlinx.serialization, mapping snake_case
 * JSON keys to camelCase properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to empty strings or zero
 * instead of failing.
 */
@Serializable
data class GroupBuyNotification(
    @SerialName("notification_id") val notificationId: String = "",
    @SerialName("biz_type") val bizType: String = "",
    @SerialName("biz_id") val bizId: String = "",
    val title: String = "",
    val content: String = "",
    val channel: String = "",
    @SerialName("push_status") val pushStatus: Int = 0,
    @SerialName("read_status") val readStatus: Int = 0,
    @SerialName("create_time") val createTime: String = "",
)
