package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/** 表情首页：系统表情包 + 收藏表情 */
@Serializable
data class EmojiHomeResponse(
    val system: List<EmojiPack> = emptyList(),
    val favorites: List<FavoriteEmoji> = emptyList(),
)
