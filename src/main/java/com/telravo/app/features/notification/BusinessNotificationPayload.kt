/*
 * Turns the detail JSON string of a notification message into one flat payload object. decode
 * parses the outer object and reads its key. It then parses the data field, which is itself a JSON
 * string, as a second object, and a when on key picks which fields to fill. Fields are shared
 * across kinds: likes and comments reuse the sender, giftName and detailUrl slots. The computed
 * properties below read those filled fields to build display text and withdraw flags.
 */
package com.telravo.app.features.notification

import com.telravo.app.core.config.AppConfig
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 业务通知载荷统一解码器。
 *
 * 通知消息的 detail 字段（JSON 字符串）格式为：
 *   {"key":"gift_notification","data":"{...JSON...}"}
 *
 * 本解码器将 detail JSON 中的 data 字段进一步展开为结构化属性。
 */
data class BusinessNotificationPayload(
    val key: String = "",
    // --- 礼物 ---
    val giftName: String = "",
    val giftIcon: String = "",
    val senderName: String = "",
    val senderUserID: String = "",
    val senderAvatar: String = "",
    val sendRecordID: Long = 0,
    val giftPrice: Long = 0,
    val sendTime: Long = 0,
    // --- 关注 ---
    val followerName: String = "",
    val followerAvatar: String = "",
    val followerUserID: String = "",
    // --- 消息公告（独立于其它字段）---
    val newsNotificationInfo: NewsNotificationPayload? = null,
    // --- 转账 ---
    val transferId: Long = 0,
    val transferAmount: Long = 0,
    // --- 红包 ---
    val redPacketBatchId: Long = 0,
    val redPacketTotalAmount: Long = 0,
    val redPacketCount: Int = 0,
    val redPacketBlessing: String = "",
    // --- 打赏 ---
    val rewardId: Long = 0,
    val rewardAmount: Long = 0,
    // --- 充值 ---
    val rechargeAmount: Double = 0.0,
    val rechargeCoins: Int = 0,
    // --- 提现 ---
    val withdrawKind: String = "",       // "withdraw_approved" | "withdraw_rejected"
    val withdrawId: Long = 0,
    val withdrawAmount: Long = 0,        // 分
    val withdrawNetAmount: Long = 0,     // 分
    val withdrawReason: String = "",
    // --- 通用 ---
    val detailUrl: String = "",
    val scene: String = "",       // 互动场景标识（role_like / role_comment / role_comment_like 等）
) {
    /**
     * 统一的解码入口：从 detail JSON 字符串 + senderUserID → 结构化通知载荷。
     */
    companion object {
        /**
         * One shared parser serves both the outer detail and the inner data string. Because only
         * parseToJsonElement is called, isLenient matters most here: it relaxes quoting rules when
         * reading either level.
         */
        private val json = Json {
            ignoreUnknownKeys = true
            isLenient = true
            coerceInputValues = true
        }

        /**
         * Returns null in three cases: detail is null or blank, key is missing or blank, or
         * anything on the outer level throws. The senderUserID argument is used only by the gift,
         * transfer, red packet and reward branches. messageSendTime becomes sendTime in every
         * branch, including the fallback.
         */
        fun decode(detail: String?, senderUserID: String, messageSendTime: Long = 0): BusinessNotificationPayload? {
            if (detail.isNullOrBlank()) return null
            return try {
                // The jsonObject accessor throws if the root is an array or primitive. The catch
                // below turns that into a null result.
                val outer = json.parseToJsonElement(detail).jsonObject
                // If key is an object, jsonPrimitive throws and decode returns null. A JSON null
                // key yields the text "null", which is not blank, so it reaches the else branch.
                val key = outer["key"]?.jsonPrimitive?.content ?: ""
                if (key.isBlank()) return null

                // data is expected as a string holding encoded JSON. content returns that text
                // unquoted. If data is instead a nested object, jsonPrimitive throws and the whole
                // decode returns null.
                val dataStr = outer["data"]?.jsonPrimitive?.content ?: ""
                val dataObj: JsonObject? = if (dataStr.isNotBlank()) {
                    // A failure to parse the inner data is swallowed here rather than caught
                    // below. dataObj becomes null, every field falls back to its default, and a
                    // payload carrying only key and sendTime is still returned.
                    runCatching { json.parseToJsonElement(dataStr).jsonObject }.getOrNull()
                } else null

                // Each known key maps its own data field names onto the shared properties. Numeric
                // fields read the primitive's text, so both 42 and "42" parse. Text that is not a
                // number gives 0.
                when (key) {
                    "gift_notification" -> {
                        // The price is tried under "price" first, then "giftPrice". For example,
                        // {"price":"x","giftPrice":50} gives 50 because the first lookup fails
                        // toLongOrNull.
                        BusinessNotificationPayload(
                            key = key,
                            giftName = dataObj?.get("gift")?.jsonPrimitive?.content ?: "",
                            giftIcon = dataObj?.get("giftIcon")?.jsonPrimitive?.content ?: "",
                            senderName = dataObj?.get("senderName")?.jsonPrimitive?.content ?: "",
                            senderUserID = senderUserID,
                            senderAvatar = dataObj?.get("senderAvatar")?.jsonPrimitive?.content ?: "",
                            sendRecordID = dataObj?.get("sendRecordID")?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
                            giftPrice = dataObj?.get("price")?.jsonPrimitive?.content?.toLongOrNull()
                                ?: dataObj?.get("giftPrice")?.jsonPrimitive?.content?.toLongOrNull()
                                ?: 0,
                            sendTime = messageSendTime,
                        )
                    }
                    "follow_notification" -> {
                        // Only the follower fields are filled. The sender fields stay empty
                        // strings.
                        BusinessNotificationPayload(
                            key = key,
                            followerName = dataObj?.get("followerName")?.jsonPrimitive?.content ?: "",
                            followerAvatar = dataObj?.get("followerAvatar")?.jsonPrimitive?.content ?: "",
                            followerUserID = dataObj?.get("followerUserID")?.jsonPrimitive?.content ?: "",
                            sendTime = messageSendTime,
                        )
                    }
                    "like_notification" -> {
                        // The liker goes into the sender fields, giftName carries the post preview
                        // text, and detailUrl carries the post ID. senderUserID comes from the
                        // data, not from the argument.
                        BusinessNotificationPayload(
                            key = key,
                            senderName = dataObj?.get("likerName")?.jsonPrimitive?.content ?: "",
                            senderUserID = dataObj?.get("likerUserID")?.jsonPrimitive?.content ?: "",
                            senderAvatar = dataObj?.get("likerAvatar")?.jsonPrimitive?.content ?: "",
                            giftName = dataObj?.get("postPreview")?.jsonPrimitive?.content ?: "",
                            detailUrl = dataObj?.get("postID")?.jsonPrimitive?.content ?: "",
                            scene = dataObj?.get("scene")?.jsonPrimitive?.content ?: "",
                            sendTime = messageSendTime,
                        )
                    }
                    "comment_notification" -> {
                        // The mapping is the same as for likes, but uses commenter keys and a
                        // comment preview in giftName.
                        BusinessNotificationPayload(
                            key = key,
                            senderName = dataObj?.get("commenterName")?.jsonPrimitive?.content ?: "",
                            senderUserID = dataObj?.get("commenterUserID")?.jsonPrimitive?.content ?: "",
                            senderAvatar = dataObj?.get("commenterAvatar")?.jsonPrimitive?.content ?: "",
                            giftName = dataObj?.get("commentPreview")?.jsonPrimitive?.content ?: "",
                            detailUrl = dataObj?.get("postID")?.jsonPrimitive?.content ?: "",
                            scene = dataObj?.get("scene")?.jsonPrimitive?.content ?: "",
                            sendTime = messageSendTime,
                        )
                    }
                    "transfer_notification" -> {
                        val d = dataObj
                        // Transfer data uses snake_case keys. The sender's ID is the method
                        // argument, while name and avatar come from the data.
                        BusinessNotificationPayload(
                            key = key,
                            senderName = d?.get("sender_name")?.jsonPrimitive?.content ?: "",
                            senderUserID = senderUserID,
                            senderAvatar = d?.get("sender_avatar")?.jsonPrimitive?.content ?: "",
                            transferId = d?.get("transfer_id")?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
                            transferAmount = d?.get("amount")?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
                            detailUrl = d?.get("detail_url")?.jsonPrimitive?.content ?: "",
                            sendTime = messageSendTime,
                        )
                    }
                    "red_packet_notification" -> {
                        val d = dataObj
                        // count is parsed as Int. A value beyond Int range makes toIntOrNull
                        // return null, so it becomes 0.
                        BusinessNotificationPayload(
                            key = key,
                            senderName = d?.get("sender_name")?.jsonPrimitive?.content ?: "",
                            senderUserID = senderUserID,
                            senderAvatar = d?.get("sender_avatar")?.jsonPrimitive?.content ?: "",
                            redPacketBatchId = d?.get("batch_id")?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
                            redPacketTotalAmount = d?.get("total_amount")?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
                            redPacketCount = d?.get("count")?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                            redPacketBlessing = d?.get("blessing")?.jsonPrimitive?.content ?: "",
                            detailUrl = d?.get("detail_url")?.jsonPrimitive?.content ?: "",
                            sendTime = messageSendTime,
                        )
                    }
                    "reward_notification" -> {
                        val d = dataObj
                        // The shape matches the transfer branch, with reward_id in place of
                        // transfer_id.
                        BusinessNotificationPayload(
                            key = key,
                            senderName = d?.get("sender_name")?.jsonPrimitive?.content ?: "",
                            senderUserID = senderUserID,
                            senderAvatar = d?.get("sender_avatar")?.jsonPrimitive?.content ?: "",
                            rewardId = d?.get("reward_id")?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
                            rewardAmount = d?.get("amount")?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
                            detailUrl = d?.get("detail_url")?.jsonPrimitive?.content ?: "",
                            sendTime = messageSendTime,
                        )
                    }
                    "recharge_notification" -> {
                        val d = dataObj
                        // amount is parsed as a Double, unlike the Long amounts of the other
                        // branches. coins is an Int.
                        BusinessNotificationPayload(
                            key = key,
                            rechargeAmount = d?.get("amount")?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0,
                            rechargeCoins = d?.get("coins")?.jsonPrimitive?.content?.toIntOrNull() ?: 0,
                            detailUrl = d?.get("detail_url")?.jsonPrimitive?.content ?: "",
                            sendTime = messageSendTime,
                        )
                    }
                    "withdraw_notification" -> {
                        val d = dataObj
                        // amount and net_amount land in the cent-valued withdraw fields that
                        // displayAmountText and displayNetAmountText format. kind drives
                        // isWithdrawApproved and isWithdrawRejected.
                        BusinessNotificationPayload(
                            key = key,
                            withdrawKind = d?.get("kind")?.jsonPrimitive?.content ?: "",
                            withdrawId = d?.get("withdraw_id")?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
                            withdrawAmount = d?.get("amount")?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
                            withdrawNetAmount = d?.get("net_amount")?.jsonPrimitive?.content?.toLongOrNull() ?: 0,
                            withdrawReason = d?.get("reason")?.jsonPrimitive?.content ?: "",
                            detailUrl = d?.get("detail_url")?.jsonPrimitive?.content ?: "",
                            sendTime = messageSendTime,
                        )
                    }
                    "news_notification" -> {
                        // The raw data string, not dataObj, is handed to the news decoder, so the
                        // inner parse result is not used here. newsNotificationInfo is whatever
                        // that decoder returns, and it may be null.
                        val noti = NewsNotificationPayload.decode(dataStr)
                        BusinessNotificationPayload(
                            key = key,
                            newsNotificationInfo = noti,
                            sendTime = messageSendTime,
                        )
                    }
                    else -> BusinessNotificationPayload(key = key, sendTime = messageSendTime)
                }
            } catch (e: Exception) {
                // Decode failures are printed only in debug builds. Either way the caller receives
                // null.
                if (AppConfig.App.debug) {
                    println("🟡 [BizNotifPayload] " + "decode 失败: ${e.message}")
                }
                null
            }
        }
    }

    // ── 公共辅助 ──

    /** 互动通知文案（"赞了你的帖子"等） */
    val interactionText: String
        get() = when (scene) {
            "role_like" -> "赞了你的角色"
            "role_comment" -> "评论了你的角色"
            "role_comment_like" -> "赞了你的评论"
            else -> when (key) {
                "like_notification" -> "赞了你的帖子"
                "comment_notification" -> "评论了你的帖子"
                else -> ""
            }
        }

    /**
     * Only the key is checked. The approved and rejected flags below read withdrawKind alone, so
     * they do not confirm the key.
     */
    val isWithdraw: Boolean
        get() = key == "withdraw_notification"
    val isWithdrawApproved: Boolean
        get() = withdrawKind == "withdraw_approved"
    val isWithdrawRejected: Boolean
        get() = withdrawKind == "withdraw_rejected"

    /** 格式化提现金额文案 */
    val displayAmountText: String
        get() = if (withdrawAmount > 0) {
            // Turns cents into yuan, splits off the whole part, and rounds the remaining fraction
            // to two digits. For example, 12345 gives yuan 123.45, intPart 123 and decimalPart 45,
            // so the text is "¥123.45". A value of 5 gives "¥0.05" through the padding. coerceIn
            // keeps the fraction within 0..99 so it always fits two digits.
            val yuan = withdrawAmount / 100.0
            val intPart = yuan.toLong()
            val decimalPart = ((yuan - intPart) * 100 + 0.5).toInt().coerceIn(0, 99)
            "¥${intPart}.${decimalPart.toString().padStart(2, '0')}"
        } else ""

    /**
     * Uses the same arithmetic as displayAmountText, applied to the net amount. A zero or negative
     * amount yields an empty string.
     */
    val displayNetAmountText: String
        get() = if (withdrawNetAmount > 0) {
            val yuan = withdrawNetAmount / 100.0
            val intPart = yuan.toLong()
            val decimalPart = ((yuan - intPart) * 100 + 0.5).toInt().coerceIn(0, 99)
            "¥${intPart}.${decimalPart.toString().padStart(2, '0')}"
        } else ""

}
