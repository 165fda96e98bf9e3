package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * AI 角色详情 / 编辑表单数据。
 */
@Serializable
data class AiRoleDetail(
    @SerialName("role_id")         val roleId: String = "",
    val name: String = "",
    @SerialName("avatar_url")      val avatarUrl: String = "",
    @SerialName("cover_url")       val coverUrl: String = "",
    @SerialName("cover_video_url") val coverVideoUrl: String = "",
    val persona: String = "",
    val worldview: String = "",
    @SerialName("opening_line")      val openingLine: String = "",
    @SerialName("opening_audio_url") val openingAudioUrl: String = "",
    @SerialName("voice_type")      val voiceType: String = "",
    @SerialName("voice_name")      val voiceName: String = "",
    @SerialName("voice_status")    val voiceStatus: Int = 0,
    @SerialName("use_count")       val useCount: Int = 0,
    @SerialName("like_count")      val likeCount: Int = 0,
    @SerialName("comment_count")   val commentCount: Int = 0,
    @SerialName("is_liked")        val isLiked: Boolean = false,
    @SerialName("is_mine")         val isMine: Boolean = false,
    @SerialName("publish_status")  val publishStatus: Int = 1,
    @SerialName("audit_status")    val auditStatus: Int = 1,
    @SerialName("audit_reason")    val auditReason: String = "",
    @SerialName("can_talk")        val canTalk: Boolean = false,
    @SerialName("creator_nickname") val creatorNickname: String = "",
    @SerialName("creator_avatar")   val creatorAvatar: String = "",
    @SerialName("owner_user_id")   val ownerUserId: String = "",
) {
    /** 封面优先用 cover_url，回退到头像。 */
    val coverOrAvatar: String get() = coverUrl.ifBlank { avatarUrl }

    /** 创作者昵称，空白时显示为“匿名用户”。 */
    val creatorDisplayName: String get() = creatorNickname.ifBlank { "匿名用户" }

    /** owner_user_id 非空白时视为有创作者。 */
    val hasCreator: Boolean get() = ownerUserId.isNotBlank()

    /** 转换为列表项卡片。 */
    fun toCard(): AiRoleCard = AiRoleCard(
        roleId,
        name,
        avatarUrl,
        coverUrl,
        coverVideoUrl,
        "",
        openingLine = openingLine,
        openingAudioUrl = openingAudioUrl,
        voiceName = voiceName,
        useCount = useCount,
        likeCount = likeCount,
        commentCount = commentCount,
        isLiked = isLiked,
        isMine = isMine,
        publishStatus = publishStatus,
        auditStatus = auditStatus,
        auditReason = auditReason,
        creatorNickname = creatorNickname,
        creatorAvatar = creatorAvatar,
        ownerUserId = ownerUserId,
    )
}
