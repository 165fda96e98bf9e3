/*
 * The @ element of a message: its text, the mentioned user IDs ("AtAllTag" for everyone), their
 * group nicknames, and whether the current user is mentioned. parseAtTextInfo reads it from the raw
 * atTextElem JSON and returns null when there is none or it cannot be read.
 */
package com.telravo.app.openim

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

@Serializable
data class OpenIMAtUserInfo(
    val atUserID: String = "",
    val groupNickname: String = ""
)

@Serializable
data class OpenIMAtTextElem(
    val text: String = "",
    val atUserList: List<String> = emptyList(),
    val atUsersInfo: List<OpenIMAtUserInfo> = emptyList(),
    val isAtSelf: Boolean = false
)

private val atJson = Json {
    ignoreUnknownKeys = true
    coerceInputValues = true
}

fun parseAtTextInfo(atTextElem: JsonElement?): OpenIMAtTextElem? {
    if (atTextElem == null || atTextElem is JsonNull) return null
    return runCatching { atJson.decodeFromJsonElement(OpenIMAtTextElem.serializer(), atTextElem) }.getOrNull()
}
