/*
 * Serializable blacklist entry whose blocked user's details sit in a nullable nested object;
 * computed getters flatten them into non-null strings.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 黑名单条目
 */
@Serializable
data class BlackInfoItem(
    val ownerUserID: String = "",
    val createTime: Long = 0,
    val blackUserInfo: BlackUserInfo? = null,
    val addSource: Int = 0,
    val operatorUserID: String = "",
    val ex: String = ""
) {
    /**
     * These three getters return an empty string instead of null when blackUserInfo is missing.
     */
    val userId: String get() = blackUserInfo?.userID ?: ""
    val nickname: String get() = blackUserInfo?.nickname ?: ""
    val portrait: String get() = blackUserInfo?.faceURL ?: ""
}
