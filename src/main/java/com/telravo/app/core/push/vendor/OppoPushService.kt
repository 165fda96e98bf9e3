/*
 * Wraps the Heytap push SDK in a singleton that obtains an OPPO RegisterID and turns
 * notification-tap extras into a PushMessage. init reads the credentials from AppConfig, creates
 * two high-importance notification channels and initializes the SDK. register then asks the SDK
 * for a RegisterID and hands it, tagged PushPlatform.OPPO, to the caller's callback. The context,
 * credentials, token and init flag live in the object's vars and are shared by every method, so
 * init must succeed before register or unregister do anything. parsePushIntent needs none of that
 * state.
 */
package com.telravo.app.core.push.vendor

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build
import com.heytap.msp.push.HeytapPushManager
import com.heytap.msp.push.callback.ICallBackResultService
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.push.PushMessage
import com.telravo.app.core.push.PushPlatform
import com.telravo.app.core.util.AppLogger

/**
 * OPPO Push 推送服务实现（RegisterID Token）
 *
 * AppKey / AppSecret 从 AppConfig.Push.oppoAppKey / AppConfig.Push.oppoAppSecret 读取，
 * 未配置时不初始化 SDK。
 */
object OppoPushService {

    private const val TAG = "OppoPush"

    /** 默认通知渠道 ID */
    private const val NOTIFICATION_CHANNEL_ID = "push_default"
    private const val NOTIFICATION_CHANNEL_NAME = "消息通知"

    /** 私信通知渠道 ID */
    private const val PRIVATE_CHANNEL_ID = "push_oplus_category_service"
    private const val PRIVATE_CHANNEL_NAME = "私信消息"

    /**
     * Set only by a successful onRegister, cleared by unregister and by onUnRegister, and exposed
     * read-only through token.
     */
    private var _token: String? = null
    /**
     * Becomes true only after HeytapPushManager.init returns without throwing. Blank credentials
     * or an init exception leave it false, so a later init call reads the config and tries again.
     */
    private var isInitialized = false
    private var appContext: Context? = null
    /**
     * Copied from AppConfig on each init attempt and later passed to HeytapPushManager.register;
     * they stay empty until init runs.
     */
    private var appKey: String = ""
    private var appSecret: String = ""

    /** 获取 OPPO RegisterID，未获取到时返回 null */
    val token: String? get() = _token

    /**
     * 初始化 OPPO Push SDK
     *
     * 仅在凭据已配置时才会真正初始化 SDK，否则直接跳过。
     *
     * @param context 应用 Context
     */
    fun init(context: Context) {
        // Once the SDK is up, repeated calls neither recreate channels nor re-run the SDK init.
        if (isInitialized) {
            if (AppConfig.App.debug) println("🔵 [$TAG] 已初始化，跳过")
            return
        }

        // Keeping the application context means this long-lived object never holds on to whatever
        // Activity or Service the caller passed.
        appContext = context.applicationContext
        appKey = AppConfig.Push.oppoAppKey
        appSecret = AppConfig.Push.oppoAppSecret

        // If either value is blank, no channels are created and isInitialized stays false, so
        // register also returns early.
        if (appKey.isBlank() || appSecret.isBlank()) {
            if (AppConfig.App.debug) println("🟡 [$TAG] OPPO AppKey/AppSecret 未配置，跳过初始化")
            return
        }

        // 创建通知渠道
        createNotificationChannel(context)

        // 初始化 OPPO SDK
        try {
            HeytapPushManager.init(context.applicationContext, AppConfig.App.debug)
            isInitialized = true
            if (AppConfig.App.debug) {
                println("🟢 [$TAG] OPPO Push SDK 初始化成功")
            }
        } catch (e: Exception) {
            // The failure is only logged; isInitialized stays false, so register keeps skipping
            // until a later init succeeds.
            AppLogger.e(TAG, "OPPO Push SDK 初始化失败: ${e.message}", e)
        }
    }

    /**
     * 注册 OPPO 推送，回调获得 RegisterID
     *
     * @param onTokenReceived 回调 (registerID, platform)
     */
    fun register(onTokenReceived: (String, PushPlatform) -> Unit) {
        if (!isInitialized) {
            if (AppConfig.App.debug) println("🔵 [$TAG] SDK 未初始化，跳过 register（非 OPPO 设备或凭据未配置）")
            return
        }

        val context = appContext ?: run {
            if (AppConfig.App.debug) println("🟡 [$TAG] Context 为空，无法注册")
            return
        }

        // 检查系统是否支持 OPPO Push（ColorOS 设备）
        if (!HeytapPushManager.isSupportPush(context)) {
            if (AppConfig.App.debug) println("🔵 [$TAG] 当前设备不支持 OPPO Push（非 ColorOS 设备），跳过")
            return
        }

        HeytapPushManager.register(context, appKey, appSecret, object : ICallBackResultService {
            override fun onRegister(responseCode: Int, registerID: String?) {
                // Both conditions are required. For example, code 0 with an empty ID takes the
                // error branch, the caller's callback is not invoked and _token keeps its previous
                // value.
                if (responseCode == 0 && !registerID.isNullOrBlank()) {
                    _token = registerID
                    if (AppConfig.App.debug) {
                        // Only the first 8 characters reach the log.
                        println("🟢 [$TAG] 注册成功 RegisterID: ${registerID.take(8)}...")
                    }
                    onTokenReceived(registerID, PushPlatform.OPPO)
                } else {
                    AppLogger.e(TAG, "注册失败 code=$responseCode registerID=$registerID", null)
                }
            }

            // The token is dropped whatever responseCode the SDK reports.
            override fun onUnRegister(responseCode: Int) {
                _token = null
                if (AppConfig.App.debug) println("🟢 [$TAG] 注销推送 code=$responseCode")
            }

            override fun onSetPushTime(responseCode: Int, pushTime: String?) {
                if (AppConfig.App.debug) println("🔵 [$TAG] 设置推送时间 code=$responseCode")
            }

            override fun onGetPushStatus(responseCode: Int, status: Int) {
                if (AppConfig.App.debug) println("🔵 [$TAG] 获取推送状态 code=$responseCode status=$status")
            }

            override fun onGetNotificationStatus(responseCode: Int, status: Int) {
                if (AppConfig.App.debug) println("🔵 [$TAG] 通知状态 code=$responseCode status=$status")
            }

            override fun onError(responseCode: Int, msg: String?) {
                AppLogger.e(TAG, "SDK 错误 code=$responseCode msg=$msg", null)
            }
        })
    }

    /** 注销推送 */
    fun unregister() {
        if (!isInitialized) return
        HeytapPushManager.unRegister()
        // The token is cleared right away, without waiting for an onUnRegister callback.
        _token = null
        if (AppConfig.App.debug) println("🟢 [$TAG] 已注销推送")
    }

    /**
     * 解析 OPPO 推送通知点击 Intent，提取 PushMessage
     *
     * @param intent 通知点击启动的 Intent
     * @return PushMessage 对象，非推送 Intent 返回 null
     */
    fun parsePushIntent(intent: Intent): PushMessage? {
        // An Intent with no extras bundle is treated as not coming from a push.
        val extras = intent.extras ?: return null
        // OPPO 推送 extras 中包含业务自定义的 key-value 数据
        val target = extras.getString("target")
        val conversationId = extras.getString("conversation_id")
        val url = extras.getString("url")
        val title = extras.getString("title")
        val content = extras.getString("content")

        // 至少包含 target、title 或 content 才算有效推送数据
        if (target != null || title != null || content != null) {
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
                // 群聊字段
                peerGroupId = extras.getString("peer_group_id"),
                groupName = extras.getString("group_name"),
                groupFace = extras.getString("group_face"),
                // 通话字段
                roomId = extras.getString("room_id"),
                callType = extras.getString("call_type"),
                inviterId = extras.getString("inviter_id"),
                inviteTime = extras.getString("invite_time")?.toLongOrNull()
            )
        }
        return null
    }

    /**
     * 创建 OPPO 所需的通知渠道：
     * 1. [NOTIFICATION_CHANNEL_ID] — 通用推送渠道
     * 2. [PRIVATE_CHANNEL_ID] — 私信通知渠道
     */
    private fun createNotificationChannel(context: Context) {
        // Notification channels only exist from API 26, so older systems skip this step entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // 通用推送渠道
        createChannel(manager, NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME, "接收聊天消息和互动通知")
        // 私信通知渠道
        createChannel(manager, PRIVATE_CHANNEL_ID, PRIVATE_CHANNEL_NAME, "OPPO 通讯与服务私信消息")
    }

    private fun createChannel(
        manager: NotificationManager,
        channelId: String,
        channelName: String,
        description: String
    ) {
        // An existing channel with this ID is left as is, so edits to its name, description or
        // importance here never reach a channel already created on the device.
        if (manager.getNotificationChannel(channelId) == null) {
            val channel = NotificationChannel(
                channelId,
                channelName,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                this.description = description
                setShowBadge(true)
                enableVibration(true)
            }
            manager.createNotificationChannel(channel)
            if (AppConfig.App.debug) println("🔵 [$TAG] 通知渠道已创建: $channelId")
        }
    }
}
