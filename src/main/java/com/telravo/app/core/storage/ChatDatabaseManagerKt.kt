/*
 * Maps raw chat-database column values into a ChatFriend and supplies small String helpers for
 * cleaning text and for parsing stored JSON leniently. Nullable text becomes empty, and missing
 * top, disturb and black flags default to "N". Long flags count as true only when they equal 1.
 */
package com.telravo.app.core.storage

import com.telravo.app.api.model.ChatFriend
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

internal fun mapChatFriend(
    userId: String,
    groupId: String?,
    portrait: String?,
    nickname: String?,
    userNo: String?,
    remark: String?,
    gender: String?,
    intro: String?,
    top: String?,
    disturb: String?,
    black: String?,
    friendType: String?,
    friendSource: String?,
    isSystem: Long,
    allowReceiveMsg: Long,
    vipLevel: Long,
    isVip: Long,
    vipExpired: Long,
    vipCurrentExp: Long,
    vipNextExp: Long,
    isPrettyNumber: Long,
    riskLevel: String?,
    current: String,
): ChatFriend = ChatFriend(
    userId,
    current,
    groupId,
    portrait.orEmpty(),
    nickname.sanitize(),
    userNo.orEmpty(),
    remark.orEmpty(),
    gender.orEmpty(),
    intro.orEmpty(),
    top ?: "N",
    disturb ?: "N",
    black ?: "N",
    friendType.orEmpty(),
    friendSource.orEmpty(),
    isSystem == 1L,
    allowReceiveMsg == 1L,
    vipLevel = vipLevel,
    isVip = isVip == 1L,
    vipExpired = vipExpired == 1L,
    vipCurrentExp = vipCurrentExp,
    vipNextExp = vipNextExp,
    isPrettyNumber = isPrettyNumber == 1L,
    riskLevel = riskLevel.orEmpty(),
)

internal fun String?.sanitize(): String {
    val text = this ?: return ""
    // Trims first, then strips C0 and C1 control characters and DEL, so " a\tb " becomes "a\tb"
    // and then "ab".
    return text.trim().replace(Regex("[\\u0000-\\u001F\\u007F-\\u009F]"), "")
}

internal fun String?.orEmpty(): String = this ?: ""

internal fun String?.toJsonElement(): JsonElement = try {
    // Null parses as an empty object, while unparseable text yields JsonNull instead of throwing.
    Json.parseToJsonElement(this ?: "{}")
} catch (_: Throwable) {
    JsonNull
}

internal fun String?.toJsonElementOrNull(): JsonElement? =
    if (this.isNullOrEmpty()) null else try {
        Json.parseToJsonElement(this)
    } catch (_: Throwable) {
        null
    }
