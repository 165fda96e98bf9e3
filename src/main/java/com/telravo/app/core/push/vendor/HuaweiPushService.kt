/*
 * Initializes the HMS push client, obtains and caches a push token, and turns pass-through
 * payloads into PushMessage objects or local notifications. init must succeed before register or
 * unregister do anything, and both then call HMS on a background thread. Tokens from register and
 * from HuaweiMessageService both end in onTokenReceived, which caches them and calls the stored
 * callback. Payload fields copied into notification Intent extras are read back by parsePushIntent
 * through the same pushMessageFrom mapping.
 */
package com.telravo.app.core.push.vendor

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.huawei.hms.aaid.HmsInstanceId
import com.huawei.hms.api.HuaweiApiAvailability
import com.huawei.hms.push.HmsMessaging
import com.telravo.app.MainActivity
import com.telravo.app.R
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.notification.ChatScreenTracker
import com.telravo.app.core.notification.RecentMessageBridge
import com.telravo.app.core.push.PushMessage
import com.telravo.app.core.push.PushPlatform

import org.json.JSONObject

/**
 * 华为 Push SDK 初始化 + 透传解析。
 *
 * AppID 优先取 [AppConfig.Push.huaweiAppId]，为空时回退到 manifest 中的
 * `com.huawei.hms.client.appid`，用于向 HMS Core 请求 pushToken。
 */
object HuaweiPushService {

    private const val TAG = "HuaweiPush"
    private const val META_APP_ID = "com.huawei.hms.client.appid"
    private const val NOTIFICATION_CHANNEL_ID = "push_default"
    private const val NOTIFICATION_CHANNEL_NAME = "消息通知"

    /**
     * Shared state set by init. appContext and appId stay null and empty until init passes both
     * the AppID check and the HMS availability check.
     */
    private var appContext: Context? = null
    private var isInitialized = false
    private var _token: String? = null
    /**
     * Set by register and kept afterwards, so tokens arriving later through onTokenReceived reach
     * the same caller.
     */
    private var tokenCallback: ((String, PushPlatform) -> Unit)? = null
    private var appId: String = ""

    val token: String? get() = _token

    /**
     * 初始化华为推送。
     *
     * @return 真初始化了 SDK 返回 true；AppID 未配 / 设备不支持（无 HMS Core）/ 抛异常 → false。
     */
    fun init(context: Context): Boolean {
        if (isInitialized) {
            Log.d(TAG, "已初始化，跳过")
            return true
        }
        val ctx = context.applicationContext
        val id = resolveAppId(ctx)
        if (id.isBlank()) {
            Log.w(
                TAG,
                "华为 AppID 未配置（HUAWEI_APPID 为空），跳过初始化"
            )
            return false
        }

        try {
            val availability = HuaweiApiAvailability.getInstance()
            val result = availability.isHuaweiMobileServicesAvailable(ctx)
            // 0 表示 HMS Core 可用
            if (result != 0) {
                Log.w(TAG, "设备不支持华为推送（无 HMS Core），交由上层 fallback")
                return false
            }
            // State is stored only after the availability check, so a failed init leaves register
            // and unregister as no-ops.
            appContext = ctx
            appId = id
            createNotificationChannel(ctx)
            HmsMessaging.getInstance(ctx).setAutoInitEnabled(true)
            isInitialized = true
            Log.i(TAG, "华为 Push SDK 初始化成功 appId=${appId.take(6)}…")
            return true
        } catch (t: Throwable) {
            Log.e(TAG, "华为 Push SDK 初始化失败: ${t.message}", t)
            return false
        }
    }

    fun register(callback: (String, PushPlatform) -> Unit) {
        if (!isInitialized) {
            Log.w(TAG, "SDK 未初始化，跳过 register")
            return
        }
        // The callback is stored before the cache check. A cached token is therefore delivered
        // right away, and any later refreshed token is delivered again.
        tokenCallback = callback
        val cached = _token
        if (cached != null) {
            Log.i(TAG, "已有缓存 token: ${cached.take(8)}...")
            callback(cached, PushPlatform.HUAWEI)
            return
        }
        val ctx = appContext ?: run {
            Log.w(TAG, "appContext 为空，无法取 token")
            return
        }
        // 后台 Thread 取 token，避免阻塞主线程
        Thread {
            try {
                val instanceId = HmsInstanceId.getInstance(ctx)
                // getToken blocks, hence the separate thread. A non-blank result goes through
                // onTokenReceived, so the callback fires on this background thread rather than on
                // the caller's.
                val token = instanceId.getToken(appId, "HCM")
                if (!token.isNullOrBlank()) {
                    onTokenReceived(token)
                } else {
                    Log.w(TAG, "getToken 返回空 token")
                }
            } catch (t: Throwable) {
                Log.e(TAG, "getToken 失败: ${t.message}", t)
            }
        }.start()
    }

    /**
     * Also called by HuaweiMessageService.onNewToken. A blank token is ignored and leaves the
     * previous cached value in place. Before register runs, the token is cached but no callback
     * exists yet.
     */
    fun onTokenReceived(token: String) {
        val trimmed = token.trim()
        if (trimmed.isBlank()) {
            Log.w(TAG, "收到空 pushToken，忽略")
            return
        }
        _token = trimmed
        Log.i(TAG, "收到华为 pushToken: ${trimmed.take(8)}...")
        tokenCallback?.invoke(trimmed, PushPlatform.HUAWEI)
    }

    fun unregister() {
        if (!isInitialized) return
        // Clearing the cache first means the next register fetches a new token instead of
        // returning the deleted one. The stored callback and isInitialized are left as they are.
        _token = null
        val ctx = appContext ?: return
        // deleteToken 放后台 Thread 执行
        Thread {
            try {
                HmsInstanceId.getInstance(ctx).deleteToken(appId, "HCM")
                Log.i(TAG, "deleteToken 成功")
            } catch (t: Throwable) {
                Log.w(TAG, "deleteToken 失败: ${t.message}")
            }
        }.start()
        Log.i(TAG, "已注销华为推送")
    }

    // ─── 透传解析 ─────────────────────────────────────────────

    /**
     * 从 Activity Intent.extras 提取透传字段 → [PushMessage]。
     */
    fun parsePushIntent(intent: Intent): PushMessage? {
        val bundle = intent.extras ?: return null
        return pushMessageFrom { bundle.getString(it) }
    }

    private fun pushMessageFrom(get: (String) -> String?): PushMessage? {
        val target = get("target")
        val title = get("title")
        val content = get("content")
        // A payload counts as routable when at least one of target, title or content is present. A
        // conversation_type or invite_time that fails to parse becomes null rather than rejecting
        // the whole message.
        if (target == null && title == null && content == null) return null
        return PushMessage(
            target,
            get("conversation_id"),
            get("url"),
            title,
            content,
            get("peer_user_id"),
            get("sender_name"),
            get("sender_face"),
            get("conversation_type")?.toIntOrNull(),
            get("peer_group_id"),
            get("group_name"),
            get("group_face"),
            get("room_id"),
            get("call_type"),
            get("inviter_id"),
            get("invite_time")?.toLongOrNull()
        )
    }

    // ─── App 前台透传消息自展示 ──────────────────────────────

    /**
     * 解析透传 data 字典并自行展示本地通知。
     *
     * @param dataJson onMessageReceived 里 RemoteMessage.getData() 返回的 JSON 字典字符串
     */
    fun showForegroundNotification(context: Context, dataJson: String?) {
        if (dataJson.isNullOrBlank()) {
            Log.w(TAG, "前台消息 data 为空，忽略")
            return
        }
        val map = mutableMapOf<String, String>()
        try {
            val json = JSONObject(dataJson)
            // Every top-level key is copied. optString turns numbers and nested values into their
            // string form, so the map holds only strings.
            for (k in json.keys()) {
                map[k] = json.optString(k)
            }
        } catch (e: Exception) {
            Log.w(TAG, "前台消息 data 解析失败: ${e.message} raw=${dataJson.take(200)}")
            return
        }

        val msg = pushMessageFrom { map[it] }
        if (msg == null) {
            Log.w(TAG, "前台消息缺少可路由字段，忽略 raw=${dataJson.take(200)}")
            return
        }
        // On Android 13 and later, posting without POST_NOTIFICATIONS would be blocked, so the
        // message is dropped here after parsing, and the log can still name the target.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "前台消息未展示：通知权限未授予 target=${msg.target}")
            return
        }
        val cid = msg.conversationId
        // Only chat messages are suppressed while ChatScreenTracker reports their conversation as
        // open. Other targets still notify.
        if (msg.target == "chat" && cid != null && ChatScreenTracker.isViewing(cid)) {
            Log.i(TAG, "前台消息不展示：正在查看该会话 cid=$cid")
            return
        }

        val title = msg.title?.takeIf { it.isNotBlank() } ?: "新消息"
        val body = msg.body.orEmpty()

        val intent = Intent(context, MainActivity::class.java).apply {
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
            // The raw map is copied rather than the parsed fields, so extra keys such as msg_id
            // stay available when the activity handles the tap.
            for ((k, v) in map) putExtra(k, v)
        }
        // The id comes from the conversation id, else url, else msg_id, so messages in one
        // conversation share an id and replace each other. Example: cid "abc" has hashCode 96354,
        // giving 96354 + 0x60000000 = 1610709090. A large hash wraps around in Int arithmetic and
        // can go negative.
        val notifId = (cid
            ?: map["url"]
            ?: map["msg_id"]
            ?: "")
            .hashCode() + FOREGROUND_PENDING_BASE
        // The same id serves as the request code, so FLAG_UPDATE_CURRENT replaces the extras of an
        // earlier PendingIntent for that conversation. FLAG_IMMUTABLE is set because Android 12
        // and later require an explicit mutability flag.
        val pendingIntent = PendingIntent.getActivity(
            context, notifId, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val msgId = map["msg_id"]
        // A msg_id that RecentMessageBridge has already seen does not drop the notification. It is
        // posted silently, so it still updates without sound or vibration.
        val duplicate = msgId?.let { RecentMessageBridge.wasReceivedRecently(it) } ?: false
        val builder = NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        if (duplicate) {
            builder.setSilent(true)
        }

        try {
            NotificationManagerCompat.from(context).notify(notifId, builder.build())
            Log.i(TAG, "前台消息已自行展示通知: target=${msg.target} cid=$cid silent=$duplicate")
        } catch (e: Exception) {
            Log.w(TAG, "前台消息展示通知失败: ${e.message}")
        }
    }

    private const val FOREGROUND_PENDING_BASE = 0x60000000

    // ─── 私有工具 ─────────────────────────────────────────────

    private fun createNotificationChannel(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left unchanged, so edits here to its name, importance or
        // description do not reach devices that already created it.
        if (nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            NOTIFICATION_CHANNEL_ID,
            NOTIFICATION_CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "接收聊天消息和互动通知"
            setShowBadge(true)
            enableVibration(true)
        }
        nm.createNotificationChannel(channel)
        Log.d(TAG, "通知渠道已创建: $NOTIFICATION_CHANNEL_ID")
    }

    private fun resolveAppId(ctx: Context): String {
        val fromConfig = AppConfig.Push.huaweiAppId.trim()
        if (fromConfig.isNotBlank()) return fromConfig
        return try {
            val info = ctx.packageManager.getApplicationInfo(
                ctx.packageName,
                PackageManager.GET_META_DATA
            )
            // Manifest values are accepted with or without an "appid=" prefix, e.g. "appid=12345"
            // yields "12345". A missing key or a non-string value gives an empty string, which
            // init treats as not configured.
            info.metaData?.getString(META_APP_ID)?.removePrefix("appid=")?.trim().orEmpty()
        } catch (t: Throwable) {
            Log.w(TAG, "读取 manifest AppID 失败: ${t.message}")
            ""
        }
    }
}
