/*
 * Holds one friend record that moves between JSON and a local database. When decoding JSON, the
 * privacy, system, message and shop-owner flags use snake_case keys and are read through
 * FlexibleBooleanSerializer. toDbMap flattens part of the record into native column values, with
 * each Boolean stored as 1L or 0L. fromDbMap rebuilds a ChatFriend from a map of string values
 * under the same keys. A round trip keeps only the fields both methods name, so every other field
 * comes back with its constructor default.
 */
package com.telravo.app.api.model

import com.telravo.app.core.storage.sanitize
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 好友
 */
@Serializable
data class ChatFriend(
    val userId: String = "",
    val current: String = "",
    val groupId: String? = null,
    val portrait: String = "",
    val nickname: String = "",
    val userNo: String = "",
    val remark: String = "",
    val gender: String = "",
    val intro: String = "",
    val top: String = "N",
    val disturb: String = "N",
    val black: String = "N",
    val friendType: String = "",
    val friendSource: String = "",
    @SerialName("is_system") @Serializable(with = FlexibleBooleanSerializer::class) val isSystem: Boolean = false,
    @SerialName("allow_receive_msg") @Serializable(with = FlexibleBooleanSerializer::class) val allowReceiveMsg: Boolean = false,
    val bgType: String = "",
    val bgUrl: String = "",
    val bgPoster: String = "",
    // 隐私权限
    @SerialName("allow_add_friend") @Serializable(with = FlexibleBooleanSerializer::class) val allowAddFriend: Boolean = true,
    @SerialName("allow_follow") @Serializable(with = FlexibleBooleanSerializer::class) val allowFollow: Boolean = true,
    @SerialName("allow_card") @Serializable(with = FlexibleBooleanSerializer::class) val allowCard: Boolean = true,
    @SerialName("allow_group_add") @Serializable(with = FlexibleBooleanSerializer::class) val allowGroupAdd: Boolean = true,
    @SerialName("allow_share_card") @Serializable(with = FlexibleBooleanSerializer::class) val allowShareCard: Boolean = true,
    // 店主标记
    @SerialName("is_shop_owner") @Serializable(with = FlexibleBooleanSerializer::class) val isShopOwner: Boolean = false,
    // VIP 信息
    val vipLevel: Long = 0,
    val isVip: Boolean = false,
    val vipExpired: Boolean = false,
    val vipCurrentExp: Long = 0,
    val vipNextExp: Long = 0,
    val isPrettyNumber: Boolean = false,
    val riskLevel: String = "",
    // 统计信息
    val viewCount: Int = 0,
    val friendCount: Int = 0,
    val followerCount: Int = 0,
    val followCount: Int = 0,
    // 隐藏粉丝/关注列表
    val followListHidden: Boolean = false,
    val fansListHidden: Boolean = false,
    // 常见信息字段
    val birthday: String = "",
    val province: String = "",
    val city: String = "",
    // IP 属地（regionManual=true 表示用户已手动改过）
    val ipRegion: String = "",
    val regionManual: Boolean = false,
    // 实名认证状态
    val auth: String = ""
) {
    // 数据库字段映射为原生类型，用于查询
    fun toDbMap(): Map<String, Any?> {
        // Booleans become 1L or 0L so that fromDbMap can turn them back with an == 1L test. The
        // counters stay Int, the VIP experience values stay Long, and groupId may be null. Fields
        // such as the privacy flags, isShopOwner, birthday, ipRegion and auth are never written
        // here, so this map cannot persist them.
        return mapOf(
            "userId" to userId,
            "groupId" to groupId,
            "portrait" to portrait,
            "nickname" to nickname,
            "userNo" to userNo,
            "remark" to remark,
            "gender" to gender,
            "intro" to intro,
            "top" to top,
            "disturb" to disturb,
            "black" to black,
            "friendType" to friendType,
            "friendSource" to friendSource,
            "current" to current,
            "isSystem" to (if (isSystem) 1L else 0L),
            "allowReceiveMsg" to (if (allowReceiveMsg) 1L else 0L),
            // VIP 信息
            "vipLevel" to vipLevel,
            "isVip" to (if (isVip) 1L else 0L),
            "vipExpired" to (if (vipExpired) 1L else 0L),
            "vipCurrentExp" to vipCurrentExp,
            "vipNextExp" to vipNextExp,
            "isPrettyNumber" to (if (isPrettyNumber) 1L else 0L),
            "riskLevel" to riskLevel,
            // 统计信息
            "viewCount" to viewCount,
            "friendCount" to friendCount,
            "followerCount" to followerCount,
            "followCount" to followCount
        )
    }

    // 从数据库查询结果构造
    companion object {
        /**
         * Every value arrives as a String. A missing key gives the constructor default, and a
         * number that fails to parse gives 0. For example, isVip "1" gives true, but "2" or "true"
         * gives false, because "true" does not parse and falls to 0L. A vipLevel of "abc" gives
         * 0L, and a viewCount too large for Int also gives 0.
         */
        fun fromDbMap(map: Map<String, String>): ChatFriend {
            // groupId is the only field left null when its key is absent; the other strings fall
            // back to "" or to "N" for top, disturb and black. nickname is the only value passed
            // through sanitize, and this happens on read alone, so toDbMap writes the nickname
            // exactly as it is held.
            return ChatFriend(
                userId = map["userId"] ?: "",
                current = map["current"] ?: "",
                groupId = map["groupId"],
                portrait = map["portrait"] ?: "",
                nickname = map["nickname"]?.sanitize() ?: "",
                userNo = map["userNo"] ?: "",
                remark = map["remark"] ?: "",
                gender = map["gender"] ?: "",
                intro = map["intro"] ?: "",
                top = map["top"] ?: "N",
                disturb = map["disturb"] ?: "N",
                black = map["black"] ?: "N",
                friendType = map["friendType"] ?: "",
                friendSource = map["friendSource"] ?: "",
                isSystem = (map["isSystem"]?.toLongOrNull() ?: 0L) == 1L,
                allowReceiveMsg = (map["allowReceiveMsg"]?.toLongOrNull() ?: 0L) == 1L,
                // VIP 信息
                vipLevel = map["vipLevel"]?.toLongOrNull() ?: 0L,
                isVip = (map["isVip"]?.toLongOrNull() ?: 0L) == 1L,
                vipExpired = (map["vipExpired"]?.toLongOrNull() ?: 0L) == 1L,
                vipCurrentExp = map["vipCurrentExp"]?.toLongOrNull() ?: 0L,
                vipNextExp = map["vipNextExp"]?.toLongOrNull() ?: 0L,
                isPrettyNumber = (map["isPrettyNumber"]?.toLongOrNull() ?: 0L) == 1L,
                riskLevel = map["riskLevel"] ?: "",
                // 统计信息
                viewCount = map["viewCount"]?.toIntOrNull() ?: 0,
                friendCount = map["friendCount"]?.toIntOrNull() ?: 0,
                followerCount = map["followerCount"]?.toIntOrNull() ?: 0,
                followCount = map["followCount"]?.toIntOrNull() ?: 0
                // 注: bgType/bgUrl/bgPoster、隐私字段等不从数据库读取，取默认值
            )
        }
    }
}
