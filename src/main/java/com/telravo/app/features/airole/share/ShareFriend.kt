package com.telravo.app.features.airole.share

/** 好友结构。 */
internal data class ShareFriend(
    val userID: String,
    val nickname: String,
    val portrait: String,
)
