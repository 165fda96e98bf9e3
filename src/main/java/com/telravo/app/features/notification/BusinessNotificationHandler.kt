/*
 * Routes business notifications from the IM SDK to badge counters and interaction events. handle
 * picks a JSON text from the notification element's detail, or from the custom element's data when
 * detail is blank. It reads that text's "key" and sends the message to one private handler per
 * known key. Most handlers then parse a second JSON document stored as a string under "data". On
 * success, they bump a counter in NotificationBadgeManager. Follow, like and comment also cache
 * the latest interaction and post InteractionNotificationReceived on AppEventBus. Exceptions are
 * caught and only printed when AppConfig.App.debug is true.
 */
package com.telravo.app.features.notification

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.openim.OpenIMMessageInfo
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * 业务通知路由
 *
 * 职责：解析 notificationElem.detail（为空时取 customElem.data）中的 key，路由到对应处理逻辑
 *
 * - 礼物/充值/转账/红包/打赏通知 → 礼物类未读数递增
 * - 新闻通知 → 系统广播时新闻未读数递增
 * - 关注/点赞/评论 → 对应未读数递增 + 缓存最新一条 + 发布互动通知事件
 * - 好友通知 → 仅记录日志
 *
 * 调试日志仅在 AppConfig.App.debug 为 true 时输出。
 */
object BusinessNotificationHandler {

    /**
     * Prefix for every debug print in this object, so these lines can be filtered from other
     * console output.
     */
    private const val TAG = "BusinessNotification"
    /**
     * One Json instance is shared by every parse in this object, at both the outer and the inner
     * level.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }

    /**
     * 处理业务通知
     * @param info IM SDK 推送的消息信息
     */
    fun handle(info: OpenIMMessageInfo) {
        // takeIf turns blank text into null, so whitespace counts as missing. For example, detail
        // = "  " with data = "{...}" routes the custom data instead.
        val detail = info.notificationElem?.detail?.takeIf { it.isNotBlank() }
            ?: info.customElem?.data?.takeIf { it.isNotBlank() }
        // Neither source has content, so nothing is parsed and no counter changes.
        if (detail == null) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 业务通知 notificationElem.detail 与 customElem.data 均为空，忽略")
            return
        }

        // This try also wraps the dispatched handler. A top level that is not an object, such as
        // "[1]", throws from jsonObject and is logged by the catch below.
        try {
            val root = json.parseToJsonElement(detail).jsonObject
            // A missing key becomes "", which matches no branch and falls to else. A JSON null key
            // yields the text "null", which also lands in else. An object or array under "key"
            // makes jsonPrimitive throw, which the outer catch handles.
            val key = root["key"]?.jsonPrimitive?.content ?: ""

            if (AppConfig.App.debug) println("🟢 [$TAG] 收到业务通知 key=$key sendID=${info.sendID}")

            // Keys match exactly and are case-sensitive. Each key reaches exactly one handler.
            when (key) {
                // ===== 业务类通知 =====
                "gift_notification" -> handleGiftNotification(info, root)
                "recharge_notification" -> handleRechargeNotification(info, root)
                "friend_notification" -> handleFriendNotification(info, root)
                "news_notification" -> handleNewsNotification(info, root)
                "transfer_notification" -> handleTransferNotification(info, root)
                "red_packet_notification" -> handleRedPacketNotification(info, root)
                "reward_notification" -> handleRewardNotification(info, root)

                // ===== 社交互动通知 =====
                "follow_notification" -> handleFollowNotification(info, root)
                "like_notification" -> handleLikeNotification(info, root)
                "comment_notification" -> handleCommentNotification(info, root)

                else -> {
                    // Unknown keys are dropped with no badge or cache change.
                    if (AppConfig.App.debug) println("🟡 [$TAG] 未知的业务通知 key=$key")
                }
            }
        } catch (e: Exception) {
            // Any failure is swallowed here, so the caller gets no signal that the message was
            // ignored.
            if (AppConfig.App.debug) println("🟡 [$TAG] 解析业务通知失败: ${e.message}")
        }
    }

    // ==================== 具体处理 ====================

    private fun handleGiftNotification(info: OpenIMMessageInfo, root: kotlinx.serialization.json.JsonObject) {
        // "data" must be a string primitive that itself holds JSON. If it is a nested object,
        // jsonPrimitive throws before this handler's try and is caught in handle.
        val dataStr = root["data"]?.jsonPrimitive?.content ?: ""

        // A blank data string means the gift is not counted at all.
        if (dataStr.isBlank()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 礼物通知 data 字段为空")
            return
        }

        try {
            // If the inner parse fails, the badge increment after it is skipped. A malformed
            // payload therefore never counts.
            val data = json.parseToJsonElement(dataStr).jsonObject
            val giftName = data["gift"]?.jsonPrimitive?.content ?: ""
            val giftIcon = data["giftIcon"]?.jsonPrimitive?.content
            // A non-numeric or missing sendRecordID becomes 0L rather than failing. These fields
            // only feed the debug line.
            val sendRecordID = data["sendRecordID"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
            val senderName = data["senderName"]?.jsonPrimitive?.content ?: ""

            if (AppConfig.App.debug) println("🟢 [$TAG] 礼物通知: $senderName 送出 $giftName (recordID=$sendRecordID)")

            // 礼物类未读数递增
            NotificationBadgeManager.incrementGiftBadge()
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 解析礼物通知 data 失败: ${e.message}")
        }
    }

    /**
     * Recharge messages raise the same gift counter as gifts, so the gift badge counts several
     * kinds of money events.
     */
    private fun handleRechargeNotification(info: OpenIMMessageInfo, root: kotlinx.serialization.json.JsonObject) {
        val dataStr = root["data"]?.jsonPrimitive?.content ?: ""

        if (dataStr.isBlank()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 充值通知 data 字段为空")
            return
        }

        try {
            val data = json.parseToJsonElement(dataStr).jsonObject
            // amount is read as a decimal value and printed as-is. Transfer and reward, by
            // contrast, read amount as a whole number of cents and divide by 100.
            val amount = data["amount"]?.jsonPrimitive?.content?.toDoubleOrNull() ?: 0.0
            val coins = data["coins"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            val detailUrl = data["detail_url"]?.jsonPrimitive?.content ?: ""

            if (AppConfig.App.debug) println("🟢 [$TAG] 充值通知: ¥$amount +${coins}荟音币 detailUrl=$detailUrl")

            // 计入礼物类未读数
            NotificationBadgeManager.incrementGiftBadge()
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 解析充值通知 data 失败: ${e.message}")
        }
    }

    /**
     * Only prints. The payload is not read, and no counter, cache or event changes.
     */
    private fun handleFriendNotification(info: OpenIMMessageInfo, root: kotlinx.serialization.json.JsonObject) {
        if (AppConfig.App.debug) println("🟢 [$TAG] 收到好友通知")
    }

    private fun handleNewsNotification(info: OpenIMMessageInfo, root: kotlinx.serialization.json.JsonObject) {
        val dataStr = root["data"]?.jsonPrimitive?.content ?: ""
        if (dataStr.isBlank()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 新闻通知 data 字段为空")
            return
        }

        try {
            // decode returning null is treated as unparseable. Only the first 200 characters of
            // the raw data are printed to keep the log short.
            val payload = NewsNotificationPayload.decode(dataStr)
            if (payload == null) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 新闻通知 data 解析失败: ${dataStr.take(200)}")
                return
            }

            val channelLabel = if (payload.isSystemBroadcast) "系统广播" else "普通新闻"
            if (AppConfig.App.debug) println("🟢 [$TAG] 新闻通知[$channelLabel]: ${payload.title} (subtitle=${payload.subtitle})")

            // Only system broadcasts raise the news badge. Ordinary news is just logged.
            if (payload.isSystemBroadcast) {
                NotificationBadgeManager.incrementNewsBadge()
            }
        } catch (e: Exception) {
            // Also catches anything decode itself throws, so a news failure stays local to this
            // handler.
            if (AppConfig.App.debug) println("🟡 [$TAG] 解析新闻通知失败: ${e.message}")
        }
    }

    private fun handleTransferNotification(info: OpenIMMessageInfo, root: kotlinx.serialization.json.JsonObject) {
        val dataStr = root["data"]?.jsonPrimitive?.content ?: ""
        if (dataStr.isBlank()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 转账通知 data 字段为空")
            return
        }
        try {
            val data = json.parseToJsonElement(dataStr).jsonObject
            val transferId = data["transfer_id"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
            val senderName = data["sender_name"]?.jsonPrimitive?.content ?: ""
            // amount is in cents as a whole number. A decimal string such as "19.9" fails
            // toLongOrNull and becomes 0.
            val amountCent = data["amount"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
            val detailUrl = data["detail_url"]?.jsonPrimitive?.content ?: ""

            // Dividing by 100.0 gives a double in yuan. For example, 1999 becomes 19.99.
            val amountYuan = amountCent / 100.0
            if (AppConfig.App.debug) println("🟢 [$TAG] 转账通知: $senderName 转账 ¥$amountYuan (transferId=$transferId) detailUrl=$detailUrl")

            NotificationBadgeManager.incrementGiftBadge()
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 解析转账通知 data 失败: ${e.message}")
        }
    }

    private fun handleRedPacketNotification(info: OpenIMMessageInfo, root: kotlinx.serialization.json.JsonObject) {
        val dataStr = root["data"]?.jsonPrimitive?.content ?: ""
        if (dataStr.isBlank()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 红包通知 data 字段为空")
            return
        }
        try {
            val data = json.parseToJsonElement(dataStr).jsonObject
            val batchId = data["batch_id"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
            val senderName = data["sender_name"]?.jsonPrimitive?.content ?: ""
            // total_amount is also in cents. For example, 5000 with count 5 prints ¥50.0 x5,
            // because count is printed and not used to split the sum.
            val totalAmount = data["total_amount"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
            val count = data["count"]?.jsonPrimitive?.content?.toIntOrNull() ?: 0
            val blessing = data["blessing"]?.jsonPrimitive?.content ?: ""
            val detailUrl = data["detail_url"]?.jsonPrimitive?.content ?: ""

            val amountYuan = totalAmount / 100.0
            if (AppConfig.App.debug) println("🟢 [$TAG] 红包通知: $senderName 发了一个红包 ¥$amountYuan x${count} 祝福='$blessing' detailUrl=$detailUrl")

            NotificationBadgeManager.incrementGiftBadge()
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 解析红包通知 data 失败: ${e.message}")
        }
    }

    /**
     * Reward uses the same cents rule and the same gift badge as transfer.
     */
    private fun handleRewardNotification(info: OpenIMMessageInfo, root: kotlinx.serialization.json.JsonObject) {
        val dataStr = root["data"]?.jsonPrimitive?.content ?: ""
        if (dataStr.isBlank()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 打赏通知 data 字段为空")
            return
        }
        try {
            val data = json.parseToJsonElement(dataStr).jsonObject
            val rewardId = data["reward_id"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
            val senderName = data["sender_name"]?.jsonPrimitive?.content ?: ""
            val amountCent = data["amount"]?.jsonPrimitive?.content?.toLongOrNull() ?: 0L
            val detailUrl = data["detail_url"]?.jsonPrimitive?.content ?: ""

            val amountYuan = amountCent / 100.0
            if (AppConfig.App.debug) println("🟢 [$TAG] 打赏通知: $senderName 打赏 ¥$amountYuan (rewardId=$rewardId) detailUrl=$detailUrl")

            NotificationBadgeManager.incrementGiftBadge()
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 解析打赏通知 data 失败: ${e.message}")
        }
    }

    // ==================== 社交互动通知 ====================

    /**
     * 关注通知
     */
    private fun handleFollowNotification(info: OpenIMMessageInfo, root: kotlinx.serialization.json.JsonObject) {
        val dataStr = root["data"]?.jsonPrimitive?.content ?: ""
        if (dataStr.isBlank()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 关注通知 data 字段为空")
            return
        }
        try {
            // On success the order is badge, then cache, then event, so the event is posted only
            // after the cached entry is written. If parsing fails, none of the three happen.
            val data = json.parseToJsonElement(dataStr).jsonObject
            val followerName = data["followerName"]?.jsonPrimitive?.content ?: ""
            val followerAvatar = data["followerAvatar"]?.jsonPrimitive?.content ?: ""
            // Missing fields are cached as empty strings rather than skipped, so a follow is still
            // recorded without a user id.
            val followerUserID = data["followerUserID"]?.jsonPrimitive?.content ?: ""

            if (AppConfig.App.debug) println("🟢 [$TAG] 关注通知: $followerName (userID=$followerUserID) 关注了你")

            // 递增未读数
            NotificationBadgeManager.incrementFollowerBadge()

            // 缓存最新一条
            NotificationBadgeManager.cacheInteractionNotification(
                "follow", followerUserID, followerName, followerAvatar
            )

            // 发布互动通知事件
            AppEventBus.post(AppEvent.InteractionNotificationReceived("follow"))
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [$TAG] 解析关注通知 data 失败: ${e.message}")
        }
    }

    /**
     * 点赞通知
     */
    private fun handleLikeNotification(info: OpenIMMessageInfo, root: kotlinx.serialization.json.JsonObject) {
        val dataStr = root["data"]?.jsonPrimitive?.content ?: ""
        // Unlike the handlers above, a blank data string returns without any debug print.
        if (dataStr.isBlank()) return
        try {
            val data = json.parseToJsonElement(dataStr).jsonObject
            // The badge is raised right after the parse and before the fields are read. If a later
            // field holds an object, jsonPrimitive throws: the like is counted, but the cache and
            // event are skipped.
            NotificationBadgeManager.incrementLikeBadge()
            val likerUserID = data["likerUserID"]?.jsonPrimitive?.content ?: ""
            val likerName = data["likerName"]?.jsonPrimitive?.content ?: ""
            val likerAvatar = data["likerAvatar"]?.jsonPrimitive?.content ?: ""
            val postID = data["postID"]?.jsonPrimitive?.content ?: ""
            val postPreview = data["postPreview"]?.jsonPrimitive?.content ?: ""
            // Arguments are the interaction type, user id, name and avatar, followed by the post
            // id and preview.
            NotificationBadgeManager.cacheInteractionNotification("like", likerUserID, likerName, likerAvatar, postID, postPreview)
            AppEventBus.post(AppEvent.InteractionNotificationReceived("like"))
        } catch (e: Exception) { if (AppConfig.App.debug) println("🟡 [$TAG] like fail: ${e.message}"); }
    }

    /**
     * 评论通知
     */
    private fun handleCommentNotification(info: OpenIMMessageInfo, root: kotlinx.serialization.json.JsonObject) {
        val dataStr = root["data"]?.jsonPrimitive?.content ?: ""
        // Blank data is dropped silently, as in the like handler.
        if (dataStr.isBlank()) return
        try {
            val data = json.parseToJsonElement(dataStr).jsonObject
            // As with likes, the comment counter rises before the field reads. A bad field
            // therefore leaves the badge raised with no cached entry and no event.
            NotificationBadgeManager.incrementCommentBadge()
            val commenterUserID = data["commenterUserID"]?.jsonPrimitive?.content ?: ""
            val commenterName = data["commenterName"]?.jsonPrimitive?.content ?: ""
            val commenterAvatar = data["commenterAvatar"]?.jsonPrimitive?.content ?: ""
            val postID = data["postID"]?.jsonPrimitive?.content ?: ""
            val commentPreview = data["commentPreview"]?.jsonPrimitive?.content ?: ""
            val commentID = data["commentID"]?.jsonPrimitive?.content ?: ""
            // The comment case passes a seventh argument, commentID, after the post id and
            // preview.
            NotificationBadgeManager.cacheInteractionNotification("comment", commenterUserID, commenterName, commenterAvatar, postID, commentPreview, commentID)
            AppEventBus.post(AppEvent.InteractionNotificationReceived("comment"))
        } catch (e: Exception) { if (AppConfig.App.debug) println("🟡 [$TAG] comment fail: ${e.message}"); }
    }
}
