package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 表情包里的单个表情 */
@Serializable
data class EmojiItem(
    val id: Long = 0,
    val name: String = "",
    val url: String = "",
    @SerialName("pack_id") val packId: Long = 0,
    @SerialName("file_type") val fileType: String = "",
)
