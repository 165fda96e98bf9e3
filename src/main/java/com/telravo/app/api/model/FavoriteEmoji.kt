package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 收藏的表情 */
@Serializable
data class FavoriteEmoji(
    val id: Long = 0,
    val name: String = "",
    val url: String = "",
    @SerialName("file_type") val fileType: String = "",
)
