/*
 * Maps favorite type strings to an enum; matching is exact and case-sensitive, so anything
 * unrecognized, blank included, becomes TEXT.
 */
package com.telravo.app.api.model

/** 收藏类型 */
enum class FavoriteType(val value: String) {
    TEXT("text"),
    VOICE("voice"),
    IMAGE("image"),
    VIDEO("video"),
    LINK("link"),
    CIRCLE("circle");

    companion object {
        /** 未知类型按文字处理 */
        fun fromValue(value: String): FavoriteType = entries.firstOrNull { it.value == value } ?: TEXT
    }
}
