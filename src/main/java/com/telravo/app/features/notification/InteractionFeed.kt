/*
 * Builds the notification feed from five backend calls. fetch starts all five at once, then merges
 * the inbound lists into received and the outbound lists into sent, each sorted newest first by
 * the epoch millis from parseTimeString. Each fetcher catches its own exceptions and yields null,
 * an empty list or an empty result, so one failing source never fails the whole feed. Ids get
 * per-source prefixes so items from different endpoints do not collide in one list.
 */
package com.telravo.app.features.notification

import com.telravo.app.api.FriendApi
import com.telravo.app.api.GroupApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ToolsRequest
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Source value that marks an interaction aimed at an AI role; fetchInteractions compares source
 * against this same literal.
 */
const val SOURCE_AI_ROLE = "ai_role"

/**
 * Notification data layer: fetches the sources (friend applications, group
 * applications, follow/like/comment interactions) in parallel, maps them to
 * [NotificationItemUI], and converts the backend time strings into epoch millis.
 */
object InteractionFeed {
    /**
     * Prefix for the debug-only log lines printed when a fetch fails.
     */
    private const val TAG = "InteractionFeed"

    /**
     * total is the server's count, not items.size: entries of unknown type are dropped, so the
     * list can be shorter.
     */
    data class InteractionsResult(val items: List<NotificationItemUI>, val total: Int)

    data class Feed(
        val received: List<NotificationItemUI>,
        val sent: List<NotificationItemUI>,
        val total: Int,
    )

    /** The merged feed (received = inbound, sent = outbound), newest first. */
    suspend fun fetch(): Feed = coroutineScope {
        /**
         * All five requests start before any await, so they run at the same time and fetch takes
         * about as long as the slowest one.
         */
        val receivedFriendDef = async { friendApplicationsAsRecipient() }
        val receivedGroupDef = async { groupApplicationsAsRecipient() }
        val interactionsDef = async { fetchInteractions() }
        val sentFriendDef = async { friendApplicationsAsApplicant() }
        val sentGroupDef = async { groupApplicationsAsApplicant() }

        val interactions = interactionsDef.await()
        /**
         * Items whose time could not be parsed have timestamp 0, so after the descending sort they
         * fall to the end of the list.
         */
        val received = (
            (receivedFriendDef.await() ?: emptyList()) +
                receivedGroupDef.await() +
                interactions.items
            ).sortedByDescending { it.timestamp }
        val sent = ((sentFriendDef.await() ?: emptyList()) + sentGroupDef.await())
            .sortedByDescending { it.timestamp }

        /**
         * The total comes only from the interactions endpoint; friend and group applications are
         * not counted in it.
         */
        Feed(received, sent, interactions.total)
    }

    suspend fun fetchInteractions(): InteractionsResult {
        return try {
            val resp = ToolsRequest.get(url = "/notification/interactions", showError = false)
            val d = resp.dataElement().jsonObject
            val total = d["total"]?.jsonPrimitive?.int ?: 0
            // When "list" is missing, the server total is still returned with an empty item list.
            val arr = d["list"]?.jsonArray ?: return InteractionsResult(emptyList(), total)
            val items = arr.mapNotNull { el ->
                val obj = el.jsonObject
                val rawType = obj["type"]?.jsonPrimitive?.content ?: ""
                // Only four type strings are mapped; any other value makes mapNotNull skip the
                // entry.
                val type = when (rawType) {
                    "comment" -> NotificationType.COMMENT
                    "comment_like" -> NotificationType.COMMENT_LIKE
                    "like" -> NotificationType.LIKE
                    "follow" -> NotificationType.FOLLOW
                    else -> return@mapNotNull null
                }
                val source = obj["source"]?.jsonPrimitive?.contentOrNull ?: ""
                val roleId = obj["role_id"]?.jsonPrimitive?.contentOrNull ?: ""
                val fromId = obj["from_user_id"]?.jsonPrimitive?.contentOrNull ?: ""
                // Nickname preferred, falls back to the user id.
                val fromName = obj["from_nickname"]?.jsonPrimitive?.contentOrNull ?: ""
                val avatar = obj["from_avatar"]?.jsonPrimitive?.contentOrNull ?: ""
                val postId = obj["post_id"]?.jsonPrimitive?.contentOrNull ?: ""
                val postPreview = obj["post_preview"]?.jsonPrimitive?.contentOrNull ?: ""
                val commentId = obj["comment_id"]?.jsonPrimitive?.contentOrNull ?: ""
                val commentPreview = obj["comment_preview"]?.jsonPrimitive?.contentOrNull ?: ""
                // "MM-dd HH:mm" label cut from the full timestamp.
                val rawCreateTime = obj["created_at"]?.jsonPrimitive?.content ?: ""
                // Example: "2024-03-05T10:20:30Z" becomes "03-05T10:20" by substring, then "03-05
                // 10:20". Strings shorter than 16 characters are shown as they are.
                val time = if (rawCreateTime.length >= 16) {
                    rawCreateTime.substring(5, 16).replace("T", " ")
                } else {
                    rawCreateTime.take(16)
                }
                val isAiRole = source == "ai_role"
                // The body text is capped at 80 characters after the verb prefix is added, so a
                // long preview is cut rather than the verb.
                val body = when (type) {
                    NotificationType.FOLLOW -> "关注了你"
                    NotificationType.COMMENT_LIKE -> {
                        if (commentPreview.isBlank()) "赞了你的评论"
                        else "赞了你的评论：$commentPreview".take(80)
                    }
                    NotificationType.COMMENT -> {
                        val verb = if (isAiRole) "评论了你的角色" else "评论了你的帖子"
                        val tail = commentPreview.ifBlank { postPreview }
                        "$verb：$tail".take(80)
                    }
                    NotificationType.LIKE -> {
                        if (isAiRole) "赞了你的角色" else "赞了你的帖子"
                    }
                    else -> ""
                }
                // The type goes into the id so that different kinds with the same server id stay
                // distinct; e.g. like 42 becomes "like_42", or "airole_like_42" for an AI role.
                val dedupeId = run {
                    val serverId = obj["id"]?.jsonPrimitive?.content ?: ""
                    if (isAiRole) "airole_${rawType}_$serverId" else "${rawType}_$serverId"
                }
                // Interactions have nothing to accept or reject, so each one is given the fixed
                // ACCEPTED status.
                NotificationItemUI(
                    id = dedupeId,
                    type = type,
                    nickname = fromName.ifBlank { fromId },
                    faceURL = avatar,
                    description = body,
                    status = NotificationStatus.ACCEPTED,
                    timestamp = parseTimeString(rawCreateTime),
                    fromUserID = fromId,
                    postID = postId,
                    postPreview = postPreview,
                    commentID = commentId,
                    displayTime = time,
                    imagePreview = obj["image_preview"]?.jsonPrimitive?.contentOrNull ?: "",
                    source = source,
                    roleID = roleId,
                )
            }
            InteractionsResult(items, total)
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [$TAG] interactions fail: ${e.message}")
            // Any failure, including parse errors, gives an empty list and a total of 0.
            InteractionsResult(emptyList(), 0)
        }
    }

    /**
     * Friend requests others sent to us; returns null on failure, which fetch treats as an empty
     * list.
     */
    suspend fun friendApplicationsAsRecipient(): List<NotificationItemUI>? {
        return try {
            val applications = FriendApi.applyList()
            applications.map { item ->
                NotificationItemUI(
                    id = "friend_${item.applyId}",
                    type = NotificationType.FRIEND_REQUEST,
                    // Sender's nickname, falling back to their user id.
                    nickname = item.fromNickname.ifBlank { item.userId.toString() },
                    faceURL = item.fromFaceUrl,
                    description = item.reason.ifBlank { "请求添加你为好友" },
                    status = when (item.status) {
                        // This endpoint uses 2 for accepted and 3 for rejected, unlike the 1 and 2
                        // used by the other application sources.
                        2 -> NotificationStatus.ACCEPTED
                        3 -> NotificationStatus.REJECTED
                        else -> NotificationStatus.PENDING
                    },
                    timestamp = parseTimeString(item.createTime),
                    fromUserID = item.userId.toString(),
                    applyId = item.applyId,
                )
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [$TAG] friend applications fail: ${e.message}")
            null
        }
    }

    /** Friend requests we sent. */
    suspend fun friendApplicationsAsApplicant(): List<NotificationItemUI>? {
        return try {
            // Outbound friend requests: the name, avatar and fromUserID all describe the target
            // user, and isSent marks the item as ours.
            FriendApi.sentApplicationList().map { item ->
                NotificationItemUI(
                    id = "friend_sent_${item.applyId}",
                    type = NotificationType.FRIEND_REQUEST,
                    nickname = item.toNickname.ifBlank { item.toUserId },
                    faceURL = item.toFaceUrl,
                    description = item.reason.ifBlank { "请求添加好友" },
                    status = when (item.handleResult) {
                        1 -> NotificationStatus.ACCEPTED
                        2 -> NotificationStatus.REJECTED
                        else -> NotificationStatus.PENDING
                    },
                    timestamp = parseTimeString(item.createTime),
                    fromUserID = item.toUserId,
                    applyId = item.applyId,
                    isSent = true,
                )
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) println("🟡 [$TAG] sent friend applications fail: ${e.message}")
            null
        }
    }

    /**
     * Group applications RECEIVED (i.e. group applications other people submitted).
     * Body field labels:
     *   - title = applicant display name (nickname)
     *   - subtitle = request reason text
     *   - id = "group_" + applyId
     *   - fromUserId = applicant user_id
     *   - groupId = the target group
     */
    suspend fun groupApplicationsAsRecipient(): List<NotificationItemUI> {
        return try {
            // On failure this returns an empty list without logging anything.
            GroupApi.applyList().map { item ->
                NotificationItemUI(
                    id = "group_${item.applyId}",
                    type = NotificationType.GROUP_REQUEST,
                    nickname = item.fromNickname.ifBlank { item.fromUserId },
                    faceURL = item.fromFaceUrl,
                    description = item.reason.ifBlank { "申请加入群组" },
                    status = when (item.handleResult) {
                        1 -> NotificationStatus.ACCEPTED
                        2 -> NotificationStatus.REJECTED
                        else -> NotificationStatus.PENDING
                    },
                    timestamp = parseTimeString(item.createTime),
                    fromUserID = item.fromUserId,
                    groupID = item.groupId,
                    applyId = item.applyId,
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Group applications SENT (i.e. groups we asked to join). Title shows the
     * target group's display name; status reflects the admin's decision.
     * [NotificationItemUI.isSentByMe] is true.
     */
    suspend fun groupApplicationsAsApplicant(): List<NotificationItemUI> {
        return try {
            // Here nickname and faceURL show the target group, falling back to the group id, while
            // fromUserID stays the applicant.
            GroupApi.sentApplicationList().map { item ->
                NotificationItemUI(
                    id = "group_sent_${item.applyId}",
                    type = NotificationType.GROUP_REQUEST,
                    nickname = item.groupName.ifBlank { item.groupId },
                    faceURL = item.groupFaceUrl,
                    description = item.reason.ifBlank { "申请加入群组" },
                    status = when (item.handleResult) {
                        1 -> NotificationStatus.ACCEPTED
                        2 -> NotificationStatus.REJECTED
                        else -> NotificationStatus.PENDING
                    },
                    timestamp = parseTimeString(item.createTime),
                    fromUserID = item.fromUserId,
                    groupID = item.groupId,
                    applyId = item.applyId,
                    isSent = true,
                )
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Parse a backend time string ("yyyy-MM-dd HH:mm:ss", optionally with a "T"
     * separator, fractional seconds, a "+" offset or "Z") into epoch millis.
     * The wall-clock is read as UTC; fraction and offset are dropped.
     * Blank or malformed input returns `0L`.
     */
    internal fun parseTimeString(timeStr: String): Long {
        // A blank string gives 0 and is not parsed.
        if (timeStr.isBlank()) return 0L
        // Any missing part or non-numeric field throws inside runCatching and so yields 0.
        return runCatching {
            val parts = timeStr.trim()
                .replace("T", " ")
                .substringBefore(".")
                .substringBefore("+")
                .substringBefore("Z")
                .split(" ")
            val dateParts = parts[0].split("-")
            // A date with no time part is read as midnight.
            val timeParts = if (parts.size > 1) parts[1].split(":") else listOf("0", "0", "0")
            val year = dateParts[0].toInt()
            var days = 0L
            // Counts whole days from 1970-01-01 to the start of the given year; for 1970 or
            // earlier the loop does not run. Example: for 2024, 54 years with 13 leap years give
            // 19723 days.
            for (y in 1970 until year) {
                days += if (isLeapYear(y)) 366 else 365
            }
            val monthIndex = dateParts[1].toInt() - 1
            // Days before each month in a non-leap year.
            val daysBeforeMonth = intArrayOf(0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334)
            // Example "2024-03-05 10:20:30": month index 2 adds 59, day 5 adds 4, which gives
            // 19786.
            days += daysBeforeMonth[monthIndex] + (dateParts[2].toInt() - 1)
            // The table assumes a 28-day February, so one day is added after February in a leap
            // year: 19787 in the example, giving 1709634030000 ms.
            if (dateParts[1].toInt() > 2 && isLeapYear(dateParts[0].toInt())) days += 1
            (
                days * 86400 +
                    timeParts[0].toInt() * 3600 +
                    timeParts[1].toInt() * 60 +
                    (if (timeParts.size > 2) timeParts[2] else "0").toInt()
                ) * 1000L
        }.getOrDefault(0L)
    }

    /**
     * Gregorian rule: 2000 is a leap year, 1900 is not.
     */
    private fun isLeapYear(year: Int): Boolean =
        (year % 4 == 0 && year % 100 != 0) || year % 400 == 0
}
