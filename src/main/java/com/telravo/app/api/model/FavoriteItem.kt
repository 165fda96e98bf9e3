package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 收藏条目；type 取值见 [FavoriteType] */
@Serializable
data class FavoriteItem(
    val id: Long = 0,
    val type: String = "",
    val content: String = "",
    val urls: List<String> = emptyList(),
    val url: String = "",
    val title: String = "",
    val desc: String = "",
    @SerialName("create_time") val createTime: String = "",
)
