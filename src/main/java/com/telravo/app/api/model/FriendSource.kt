/*
 * Lists the add-friend source values; value holds each one's wire string.
 */
package com.telravo.app.api.model

/** 加好友来源 */
enum class FriendSource(val value: String) {
    SEARCH("search"),
    SCAN("scan"),
    GROUP("group"),
}
