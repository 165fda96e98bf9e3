/*
 * Keeps the process-wide MiPush state shared by init, register, the receiver's regId callback and
 * unregister. init must succeed first, since register and unregister do nothing while
 * isInitialized is false. register stores the caller's callback and then either answers at once
 * with the SDK's cached regId or re-registers. In the second case the regId arrives later through
 * XiaomiMessageReceiver, which calls onRegIdReceived to update tokenValue and invoke that stored
 * callback. parsePushIntent is separate from this state and builds a PushMessage from a launch
 * Intent's extras.
 */
package com.telravo.app.core.push.vendor

import android.content.Intent
import android.os.Build
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.push.PushMessage
import com.telravo.app.core.push.PushPlatform
import com.telravo.app.core.util.AppLogger
import com.xiaomi.mipush.sdk.MiPushClient

/**
 * 小米推送 Service
 *
 * 职责：
 * 1. MiPushClient.registerPush() — 注册小米推送
 * 2. 处理 Token 回调
 * 3. 解析 Intent 中的推送扩展字段 — target/conv/url 等
 */
object XiaomiPushService {

    private const val TAG = "XiaomiPush"

    /** 当前 Token */
    private var tokenValue: String? = null

    /** 应用上下文 */
    private var appContext: android.content.Context? = null

    /** 初始化标记 */
    private var isInitialized: Boolean = false

    /** Token 回调 */
    private var onTokenCallback: ((String, PushPlatform) -> Unit)? = null

    /** 通知渠道 ID */
    private const val NOTIFICATION_CHANNEL_ID = "push_default"
    private const val NOTIFICATION_CHANNEL_NAME = "消息通知"

    /**
     * 初始化 MiPush SDK
     */
    fun init(context: android.content.Context): Boolean {
        // A repeated call returns true without re-registering or replacing the stored context.
        if (isInitialized) {
            if (AppConfig.App.debug) println("🔵 [XiaomiPush] 已初始化，跳过")
            return true
        }

        // The context is stored before the config and device checks, so it is kept even when init
        // returns false.
        appContext = context.applicationContext

        val appId = AppConfig.Push.xiaomiAppId
        val appKey = AppConfig.Push.xiaomiAppKey

        // With missing credentials isInitialized stays false, and every later register call
        // returns early.
        if (appId.isBlank() || appKey.isBlank()) {
            if (AppConfig.App.debug) println("🟡 [XiaomiPush] 小米 AppId/AppKey 未配置，跳过初始化")
            return false
        }

        // 判断当前设备是否使用小米推送
        if (!MiPushClient.shouldUseMIUIPush(context)) {
            if (AppConfig.App.debug) println("🔵 [XiaomiPush] 当前设备非 MIUI，跳过小米推送")
            return false
        }

        // 提前创建通知渠道
        createNotificationChannel(context)

        // isInitialized becomes true only when registerPush returns normally. An exception is
        // logged and reported as false, which leaves a later init free to try again.
        try {
            // 注册小米推送（传入 applicationContext，不传 Activity）
            MiPushClient.registerPush(context.applicationContext, appId, appKey)
            isInitialized = true
            if (AppConfig.App.debug) println("🟢 [XiaomiPush] 小米 Push SDK 初始化成功")
            return true
        } catch (e: Exception) {
            AppLogger.e(TAG, "小米 Push SDK 初始化失败: ${e.message}", e)
            return false
        }
    }

    /**
     * 注册推送，获取 Token
     *
     * 有缓存 regId 时直接回调 [onTokenReceived]；否则重新注册，
     * 实际 regId 通过 [XiaomiMessageReceiver.onReceiveRegisterResult] 回调 [onRegIdReceived] 后触发。
     */
    fun register(onTokenReceived: (token: String, platform: PushPlatform) -> Unit) {
        if (!isInitialized) {
            if (AppConfig.App.debug) println("🔵 [XiaomiPush] SDK 未初始化，跳过 register")
            return
        }
        // Each call replaces the previous callback, so only the latest caller hears about a regId
        // delivered later.
        onTokenCallback = onTokenReceived

        // 尝试从本地缓存读取 regId
        val ctx = appContext
        if (ctx != null) {
            val cachedRegId = MiPushClient.getRegId(ctx)
            // A cached regId is delivered synchronously, before register returns, and no new
            // registration is made.
            if (!cachedRegId.isNullOrBlank()) {
                tokenValue = cachedRegId
                if (AppConfig.App.debug) {
                    println("🟢 [XiaomiPush] 使用缓存 regId: ${cachedRegId.take(8)}...")
                }
                onTokenReceived(cachedRegId, PushPlatform.XIAOMI)
                return
            }
            // 缓存无 regId，重新注册小米推送触发回调
            MiPushClient.registerPush(
                ctx,
                AppConfig.Push.xiaomiAppId,
                AppConfig.Push.xiaomiAppKey,
            )
            if (AppConfig.App.debug) println("🔵 [XiaomiPush] 重新注册小米推送，等待 regId 回调")
        }
    }

    /**
     * 由 PushMessageReceiver 在注册成功后回调，获取真实 regId
     */
    fun onRegIdReceived(regId: String) {
        tokenValue = regId
        if (AppConfig.App.debug) println("🟢 [XiaomiPush] 收到小米 regId: ${regId.take(8)}...")
        // If register was never called, the regId is only stored and no one is notified.
        onTokenCallback?.invoke(regId, PushPlatform.XIAOMI)
    }

    /**
     * 取消注册推送
     */
    fun unregister() {
        // Both a stored context and a successful init are required.
        val ctx = appContext ?: return
        if (!isInitialized) return

        MiPushClient.unregisterPush(ctx)
        // Only the token is cleared. isInitialized stays true and the callback is kept, so a later
        // register can run without another init.
        tokenValue = null
        if (AppConfig.App.debug) println("🟢 [XiaomiPush] 已注销小米推送")
    }

    /**
     * 解析 Intent 中的推送扩展字段
     *
     * @param intent MainActivity 启动时的 Intent
     * @return PushMessage 或 null（如果 Intent 中无推送数据）
     */
    fun parsePushIntent(intent: Intent): PushMessage? {
        val extras = intent.extras ?: return null

        val target = extras.getString("target")
        val conversationId = extras.getString("conversation_id")
        val url = extras.getString("url")
        val title = extras.getString("title")
        val content = extras.getString("content")

        // 只有有推送特征时才返回
        if (target == null && title == null && content == null) return null

        // Bundle.getString gives null for absent keys and for values that are not Strings, so each
        // field is independently nullable.
        return PushMessage(
            target = target,
            conversationId = conversationId,
            url = url,
            title = title,
            body = content,
            peerUserId = extras.getString("peer_user_id"),
            senderName = extras.getString("sender_name"),
            senderFace = extras.getString("sender_face"),
            conversationType = extras.getString("conversation_type")?.toIntOrNull(),
            peerGroupId = extras.getString("peer_group_id"),
            groupName = extras.getString("group_name"),
            groupFace = extras.getString("group_face"),
            // 音视频通话字段
            roomId = extras.getString("room_id"),
            callType = extras.getString("call_type"),
            inviterId = extras.getString("inviter_id"),
            inviteTime = extras.getString("invite_time")?.toLongOrNull(),
        )
    }

    /**
     * 创建小米通知渠道（Android 8.0+）
     */
    private fun createNotificationChannel(context: android.content.Context) {
        // Notification channels exist only from Android 8.0 (API 26); on older versions this does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = context.getSystemService(android.content.Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
            // An existing channel with this ID is left as it is, so changing the name or
            // importance here has no effect on devices that already have the channel.
            if (manager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
                val channel = android.app.NotificationChannel(
                    NOTIFICATION_CHANNEL_ID,
                    NOTIFICATION_CHANNEL_NAME,
                    android.app.NotificationManager.IMPORTANCE_HIGH
                ).apply {
                    description = "接收聊天消息和互动通知"
                    setShowBadge(true)
                    enableVibration(true)
                }
                manager.createNotificationChannel(channel)
                if (AppConfig.App.debug) println("🔵 [XiaomiPush] 通知渠道已创建: $NOTIFICATION_CHANNEL_ID")
            }
        }
    }

    /**
     * 获取当前推送 Token
     */
    fun getToken(): String? = tokenValue
}
