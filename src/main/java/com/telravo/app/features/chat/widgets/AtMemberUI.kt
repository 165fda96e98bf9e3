package com.telravo.app.features.chat.widgets

/** @ 成员面板里的一位成员；[firstLetter] 用于按字母分组。 */
data class AtMemberUI(
    val userID: String,
    val nickname: String,
    val faceURL: String,
    val firstLetter: String = "#",
)
