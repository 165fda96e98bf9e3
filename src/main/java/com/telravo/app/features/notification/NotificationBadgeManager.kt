/*
 * Keeps unread counts and latest-event times for four badge categories as state flows, mirrored in
 * SettingsManager under keys that embed the current server user id. The counts, times and names
 * lists line up by index: 0 follower, 1 interaction, 2 gift, 3 news. Every increment and clear
 * goes through that index. init must run once the current account is known, since it reloads all
 * values from that account's keys. Each increment or clear writes through to storage and
 * recomputes the total.
 */
package com.telravo.app.features.notification

import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.storage.SettingsManager
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.currentTimeMillis
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 通知角标：新粉丝、互动（点赞/评论）、礼物流水、系统公告四类未读数与最新时间，
 * 按 server user_id 持久化到 SettingsManager；[badgeCount] 为四类之和（首页"消息"Tab 用）。
 */
object NotificationBadgeManager {

    private const val TAG = "NotifBadge"

    private val _followerBadgeCount = MutableStateFlow(0)
    val followerBadgeCount: StateFlow<Int> = _followerBadgeCount.asStateFlow()
    private val _interactionBadgeCount = MutableStateFlow(0)
    val interactionBadgeCount: StateFlow<Int> = _interactionBadgeCount.asStateFlow()
    private val _giftBadgeCount = MutableStateFlow(0)
    val giftBadgeCount: StateFlow<Int> = _giftBadgeCount.asStateFlow()
    private val _newsBadgeCount = MutableStateFlow(0)
    val newsBadgeCount: StateFlow<Int> = _newsBadgeCount.asStateFlow()

    private val _followerLatestTime = MutableStateFlow(0L)
    val followerLatestTime: StateFlow<Long> = _followerLatestTime.asStateFlow()
    private val _interactionLatestTime = MutableStateFlow(0L)
    val interactionLatestTime: StateFlow<Long> = _interactionLatestTime.asStateFlow()
    private val _giftLatestTime = MutableStateFlow(0L)
    val giftLatestTime: StateFlow<Long> = _giftLatestTime.asStateFlow()
    private val _newsLatestTime = MutableStateFlow(0L)
    val newsLatestTime: StateFlow<Long> = _newsLatestTime.asStateFlow()

    /** 最新一条互动的摘要，如「张三 赞了你的动态」 */
    private val _interactionLatestSummary = MutableStateFlow("")
    val interactionLatestSummary: StateFlow<String> = _interactionLatestSummary.asStateFlow()

    private val _badgeCount = MutableStateFlow(0)
    val badgeCount: StateFlow<Int> = _badgeCount.asStateFlow()

    private val counts = listOf(_followerBadgeCount, _interactionBadgeCount, _giftBadgeCount, _newsBadgeCount)
    private val times = listOf(_followerLatestTime, _interactionLatestTime, _giftLatestTime, _newsLatestTime)
    private val names = listOf("follower", "interaction", "gift", "news")

    /**
     * The user id is read on every call, so after an account change the same category maps to a
     * different key, e.g. notif_badge_gift_<id>. Time keys append _time to the name, before the
     * id.
     */
    private fun key(name: String) = "notif_badge_${name}_${AccountManager.currentServerUserId}"

    /** 登录后读取当前账号已存的角标 */
    fun init() {
        names.forEachIndexed { i, name ->
            counts[i].value = SettingsManager.get(key(name), 0)
            times[i].value = SettingsManager.get(key(name + "_time"), 0L)
        }
        _interactionLatestSummary.value = SettingsManager.get(key("interaction_summary"), "")
        refreshBadgeCount()
    }

    fun refreshBadgeCount() {
        // The total is a plain sum, e.g. counts 2, 3, 0 and 1 give 6. It must be recomputed after
        // any count changes, which init, increment and clear all do.
        _badgeCount.value = counts.sumOf { it.value }
    }

    fun incrementFollowerBadge() = increment(0)
    /**
     * Likes and comments share the interaction slot at index 1, so one like plus one comment shows
     * an interaction count of 2.
     */
    fun incrementLikeBadge() = increment(1)
    fun incrementCommentBadge() = increment(1)
    fun incrementGiftBadge() = increment(2)
    fun incrementNewsBadge() = increment(3)

    /**
     * Clearing zeroes only the count; the category's latest time is kept, unlike clearNews.
     */
    fun clearFollowerBadge() = clear(0)
    /** 互动通知（点赞/评论）已读 */
    fun clearBadge() = clear(1)
    fun clearGiftBadge() = clear(2)
    fun clearNewsBadge() = clear(3)

    /** 隐藏"新闻资讯"官方会话：清零并清掉最新时间 */
    fun clearNews() {
        clear(3)
        _newsLatestTime.value = 0L
        // news_time is the same key that increment writes for index 3, so the stored time is reset
        // too.
        SettingsManager.put(key("news_time"), 0L)
    }

    /** 缓存最新一条互动，供会话列表副标题展示 */
    fun cacheInteractionNotification(
        type: String,
        userID: String,
        name: String,
        avatar: String,
        postID: String = "",
        preview: String = "",
        commentID: String = "",
    ) {
        // A blank display name falls back to the user id. For example, a comment from a user with
        // no name and preview "ok" reads "<userID> 评论了你：ok".
        val who = name.ifBlank { userID }
        val summary = when (type) {
            "follow" -> "$who 关注了你"
            "like" -> "$who 赞了你的动态"
            "comment" -> if (preview.isBlank()) "$who 评论了你" else "$who 评论了你：$preview"
            else -> who
        }
        AppLogger.d(TAG) { "互动缓存 type=$type post=$postID comment=$commentID avatar=$avatar" }
        // Follow events are only logged here; they never replace the cached interaction summary.
        if (type == "follow") return
        _interactionLatestSummary.value = summary
        SettingsManager.put(key("interaction_summary"), summary)
    }

    private fun increment(index: Int) {
        // Each increment stamps the category with the current time and persists both count and
        // time before refreshing the total.
        counts[index].value += 1
        times[index].value = currentTimeMillis()
        SettingsManager.put(key(names[index]), counts[index].value)
        SettingsManager.put(key(names[index] + "_time"), times[index].value)
        refreshBadgeCount()
    }

    private fun clear(index: Int) {
        counts[index].value = 0
        SettingsManager.put(key(names[index]), 0)
        refreshBadgeCount()
    }
}
