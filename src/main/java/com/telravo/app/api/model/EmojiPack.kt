/*
 * Models a system emoji pack and classifies it by its normalized type.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 系统表情包；type 为 small 时是小表情，其余按大图（动态表情）展示 */
@Serializable
data class EmojiPack(
    val id: Long = 0,
    val name: String = "",
    val type: String = "",
    val items: List<EmojiItem> = emptyList(),
)

/** 包类型统一为小写，缺省视为 emoji */
fun EmojiPack.getNormalizedType(): String = type.trim().lowercase().ifBlank { "emoji" }

/**
 * " Small " counts as small after trimming, while a blank type becomes emoji and does not.
 */
fun EmojiPack.isSmallPack(): Boolean = getNormalizedType() == "small"
