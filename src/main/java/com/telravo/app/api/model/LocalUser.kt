/*
 * Holds a user's profile, privacy settings, VIP state, counters and punishments as one
 * serializable value. Every property has a default, so decoding input that lacks a key still
 * builds an instance. Derived getters turn the privacy list flags into booleans, and
 * isFieldPending checks the attached profile review.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class LocalUser(
    val userId: String = "",
    val phone: String = "",
    val nickname: String = "",
    val portrait: String = "",
    val gender: String = "",
    val intro: String = "",
    val birthday: String = "",
    val province: String = "",
    val city: String = "",
    val ipRegion: String = "",
    val regionManual: Boolean = false,
    val userNo: String = "",
    val email: String = "",
    val phoneBound: Boolean = true,
    val profileCompleted: Boolean = true,
    val setupRequired: Boolean = false,
    val auth: String = "",
    val authLabel: String = "",
    val authReason: String = "",
    val name: String = "",
    val idCard: String = "",
    val privacyNo: String = "",
    val privacyPhone: String = "",
    val privacyScan: String = "",
    val privacyCard: String = "0",
    val privacyGroup: String = "",
    val privacyFollowList: String = "0",
    val privacyFansList: String = "0",
    val privacyFriendVerify: String = "1",
    val privacyAddFriend: String = "1",
    val privacyFollow: String = "1",
    val privacyIntro: String = "",
    val privacyRegion: String = "",
    val privacyGender: String = "",
    val privacyAge: String = "",
    val bubbleId: String = "",
    val bgType: String = "",
    val bgUrl: String = "",
    val bgPoster: String = "",
    val profileReview: ProfileReview? = null,
    val vipLevel: Long = 0,
    val isVip: Boolean = false,
    val vipExpired: Boolean = false,
    val vipCurrentExp: Long = 0,
    val vipNextExp: Long = 0,
    val isPrettyNumber: Boolean = false,
    val riskLevel: String = "",
    val viewCount: Int = 0,
    val friendCount: Int = 0,
    val followerCount: Int = 0,
    val followCount: Int = 0,
    val punishments: List<UserPunishmentInfo> = emptyList(),
) {
    // Only the exact string "1" hides the list; the default "0", an empty string or any other
    // value leaves it shown.
    val followListHidden get() = privacyFollowList == "1"
    val fansListHidden get() = privacyFansList == "1"
    // For example, a review with status "pending" whose fields contain "nickname" gives true for
    // "nickname"; the same review with status "approved" gives false.
    fun isFieldPending(field: String): Boolean {
        // Without a review, no field is pending.
        val review = profileReview ?: return false
        return review.status == "pending" && field in review.fields
    }
}
