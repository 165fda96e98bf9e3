/*
 * Holds one AI role card decoded from snake_case JSON, plus read-only derived properties for the
 * cover image, publish state and creator label.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a missing JSON key decodes to an empty string, zero or false
 * instead of failing, while publish and audit status default to 1.
 */
@Serializable
data class AiRoleCard(
    @SerialName("role_id") val roleId: String = "",
    val name: String = "",
    @SerialName("avatar_url") val avatarUrl: String = "",
    @SerialName("cover_url") val coverUrl: String = "",
    @SerialName("cover_video_url") val coverVideoUrl: String = "",
    val tagline: String = "",
    @SerialName("opening_line") val openingLine: String = "",
    @SerialName("opening_audio_url") val openingAudioUrl: String = "",
    @SerialName("voice_name") val voiceName: String = "",
    @SerialName("use_count") val useCount: Int = 0,
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("comment_count") val commentCount: Int = 0,
    @SerialName("is_liked") val isLiked: Boolean = false,
    @SerialName("is_mine") val isMine: Boolean = false,
    @SerialName("publish_status") val publishStatus: Int = 1,
    @SerialName("audit_status") val auditStatus: Int = 1,
    @SerialName("audit_reason") val auditReason: String = "",
    @SerialName("creator_nickname") val creatorNickname: String = "",
    @SerialName("creator_avatar") val creatorAvatar: String = "",
    @SerialName("owner_user_id") val ownerUserId: String = ""
) {
    /**
     * Any publish status other than the shared constant reads as unpublished.
     */
    val isPublished: Boolean get() = publishStatus == AI_ROLE_PUBLISH_PUBLISHED
    /**
     * Only the owner id decides this, so a nickname alone does not count as a creator.
     */
    val hasCreator: Boolean get() = ownerUserId.isNotBlank()
    /**
     * A blank cover, such as "  ", falls back to the avatar URL, and isCoverFallback below reports
     * that same case.
     */
    val coverOrAvatar: String get() = coverUrl.ifBlank { avatarUrl }
    val isCoverFallback: Boolean get() = coverUrl.isBlank()
    /**
     * A blank nickname is shown as a fixed anonymous label.
     */
    val creatorDisplayName: String get() = creatorNickname.ifBlank { "匿名用户" }
}
