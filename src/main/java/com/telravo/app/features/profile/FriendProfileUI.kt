/*
 * Holds, as one immutable value, the profile data shown for another user, including counts,
 * permission flags, background fields and an optional merchant card.
 */
package com.telravo.app.features.profile

import com.telravo.app.api.model.GroupBuyMerchantCard

/**
 * Every property has a default, so FriendProfileUI() builds a blank profile: empty strings and
 * lists, zero counts and level, a null merchant card, the four allow flags true and every other
 * flag false. Being a data class, copy() replaces single fields, and equality compares every
 * property.
 */
data class FriendProfileUI(
    val userID: String = "",
    val showName: String = "",
    val nickname: String = "",
    val faceURL: String = "",
    val displayId: String = "",
    val genderCode: String = "",
    val followingCount: Int = 0,
    val fanCount: Int = 0,
    val followListHidden: Boolean = false,
    val fansListHidden: Boolean = false,
    val tags: List<String> = emptyList(),
    val signature: String = "",
    val photos: List<String> = emptyList(),
    val remark: String = "",
    val isVip: Boolean = false,
    val vipLevel: Long = 0L,
    val isPrettyNumber: Boolean = false,
    val riskLevel: String = "",
    val bgType: String = "",
    val bgUrl: String = "",
    val bgPoster: String = "",
    val allowAddFriend: Boolean = true,
    val allowFollow: Boolean = true,
    val allowCard: Boolean = true,
    val allowGroupAdd: Boolean = true,
    val isShopOwner: Boolean = false,
    val birthday: String = "",
    val province: String = "",
    val city: String = "",
    val ipRegion: String = "",
    val regionManual: Boolean = false,
    val auth: String = "",
    val merchantCard: GroupBuyMerchantCard? = null,
)
