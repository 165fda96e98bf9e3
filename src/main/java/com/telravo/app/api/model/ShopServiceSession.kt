/*
 * Holds a shop customer-service chat session decoded from snake_case JSON, where every field has a
 * default, so missing keys decode as false, empty, 0 or null. Getters derive ownership, a context
 * that is shown only when it has content, and a restricted flag.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 店铺客服会话上下文。
 *
 * - [isShopService]  是否是店铺客服单聊
 * - [conversationId] 店铺客服会话 ID
 * - [merchantId]     店铺 ID
 * - [shopName]       店铺名
 * - [role]           当前用户在此会话的角色："owner"=店主
 * - [context]        上下文卡片（有内容时才通过 [contextOrNull] 返回）
 * - [isFriend]       当前是否已是 IM 好友
 */
@Serializable
data class ShopServiceSession(
    @SerialName("is_shop_service")
    val isShopService: Boolean = false,
    @SerialName("peer_user_id")
    val peerUserId: String = "",
    @SerialName("peer_nickname")
    val peerNickname: String = "",
    @SerialName("peer_face_url")
    val peerFaceUrl: String = "",
    val role: String = "",
    @SerialName("conversation_id")
    val conversationId: String = "",
    @SerialName("merchant_id")
    val merchantId: Long = 0L,
    @SerialName("shop_name")
    val shopName: String = "",
    val context: ShopServiceContext? = null,
    @SerialName("is_friend")
    val isFriend: Boolean = false,
) {
    /**
     * This is an exact, case-sensitive match, so the empty default role yields false.
     */
    val isOwner: Boolean get() = role == "owner"
    /**
     * Returns null when context is absent or its hasContent is false, so callers need one null
     * check.
     */
    val contextOrNull: ShopServiceContext? get() = context?.takeIf { it.hasContent }
    /** 店铺客服会话且「未加好友」 */
    val isShopServiceRestricted: Boolean get() = isShopService && !isFriend
}
