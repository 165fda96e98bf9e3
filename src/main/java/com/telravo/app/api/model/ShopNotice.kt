package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 站内通知；ref_type / ref_id 决定点击后跳转的页面 */
@Serializable
data class ShopNotice(
    val id: Long = 0,
    val title: String = "",
    val content: String = "",
    @SerialName("ref_type") val refType: String = "",
    @SerialName("ref_id") val refId: String = "",
    @SerialName("is_read") val isRead: Int = 0,
    @SerialName("create_time") val createTime: String = "",
)
