/*
 * Holds one circle post as kotlinx.serialization decodes it, with @SerialName mapping each
 * snake_case JSON key to a camelCase property. Every property has a default, so a payload that
 * omits a key still decodes. Missing strings and lists come out empty, counts zero and flags
 * false. Author, media and relation data come from the nested CircleUser, CircleMediaItem and
 * CircleRelation types.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * visibility and auditStatus default to "public" and 1 rather than empty or zero, so a post
 * without those keys reads as public with audit status 1. Only relation is nullable. The ranking
 * fields default to zero or empty, so a payload without them decodes with rank 0.
 */
@Serializable
data class CirclePostItem(
    val id: String = "",
    @SerialName("user_id") val userId: String = "",
    val user: CircleUser = CircleUser(),
    val content: String = "",
    val images: List<String> = emptyList(),
    val videos: List<String> = emptyList(),
    val media: List<CircleMediaItem> = emptyList(),
    @SerialName("relation_type") val relationType: String = "",
    @SerialName("relation_id") val relationId: String = "",
    val relation: CircleRelation? = null,
    @SerialName("like_count") val likeCount: Int = 0,
    @SerialName("comment_count") val commentCount: Int = 0,
    @SerialName("favorite_count") val favoriteCount: Int = 0,
    @SerialName("share_count") val shareCount: Int = 0,
    @SerialName("is_liked") val isLiked: Boolean = false,
    @SerialName("is_followed") val isFollowed: Boolean = false,
    @SerialName("create_time") val createTime: String = "",
    @SerialName("comment_disabled") val commentDisabled: Boolean = false,
    val visibility: String = "public",
    @SerialName("permitted_user_ids") val permittedUserIds: List<String> = emptyList(),
    @SerialName("audit_status") val auditStatus: Int = 1,
    @SerialName("audit_reason") val auditReason: String = "",
    @SerialName("audit_source") val auditSource: String = "",
    @SerialName("video_url") val videoUrl: String = "",
    @SerialName("poster_url") val posterUrl: String = "",
    @SerialName("offline_status") val offlineStatus: Int = 0,
    // 排行榜字段
    @SerialName("boost_heat") val boostHeat: Double = 0.0,
    @SerialName("heat_score") val heatScore: Double = 0.0,
    @SerialName("bid_amount") val bidAmount: Long = 0,
    @SerialName("bid_yuan") val bidYuan: Double = 0.0,
    @SerialName("bid_score") val bidScore: Double = 0.0,
    @SerialName("mixed_score") val mixedScore: Double = 0.0,
    val rank: Int = 0,
    @SerialName("rank_section") val rankSection: String = ""
)
