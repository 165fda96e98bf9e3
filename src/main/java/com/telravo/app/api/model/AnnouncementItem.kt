package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 公告项数据模型
 */
@Serializable
data class AnnouncementItem(
    val id: String = "",
    val title: String = "",
    @SerialName("cover_image") val coverImage: String = "",
    val summary: String = "",
    @SerialName("create_time") val createTime: String = "",
    @SerialName("detail_url") val detailUrl: String = ""
)
