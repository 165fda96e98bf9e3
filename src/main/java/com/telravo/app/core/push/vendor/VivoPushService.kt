/*
 * Wraps the vivo push SDK in one shared object. init keeps the application context, creates three
 * notification channels and initializes PushClient. register then turns push on and, once the SDK
 * reports state 0, queries the regId and hands it to the stored callback, which onTokenReceived
 * can also feed from outside. register and unregister do nothing until init has succeeded, because
 * both depend on the shared isInitialized flag and appContext. Incoming pushes become PushMessage
 * objects, read from an extras map or, failing that, from raw strings treated as intent URIs, JSON
 * fragments or query strings, and showForegroundNotification posts them itself unless permission
 * is missing or the chat is open.
 */
package com.telravo.app.core.push.vendor

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.telravo.app.MainActivity
import com.telravo.app.R
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.notification.ChatScreenTracker
import com.telravo.app.core.notification.RecentMessageBridge
import com.telravo.app.core.push.PushMessage
import com.telravo.app.core.push.PushPlatform
import com.telravo.app.core.util.AppLogger
import com.vivo.push.IPushActionListener
import com.vivo.push.PushClient
import com.vivo.push.PushConfig
import com.vivo.push.listener.IPushQueryActionListener
import com.vivo.push.model.UPSNotificationMessage
import com.vivo.push.util.VivoPushException

/**
 * Vivo Push 服务实现
 *
 * - PushClient.getInstance().turnOnPush() 触发 SDK 开启
 * - 通过 onStateChanged(state=0) 回调在 turnOnPush 成功后获取 regId
 * - 通过 IPushQueryActionListener.onSuccess(regId) 接收 regId
 */
object VivoPushService {

    private const val TAG = "VivoPush"
    private const val NOTIFICATION_CHANNEL_ID = "push_default"
    private const val NOTIFICATION_CHANNEL_NAME = "消息通知"

    private const val CHANNEL_ID_IM = "im_chat_message"
    private const val CHANNEL_ID_SOCIAL = "social_interact_notice"

    /**
     * Application context saved by init. It stays null until init runs, and every method that
     * needs it returns early without it.
     */
    private var appContext: android.content.Context? = null
    /**
     * Set only after PushClient.initialize returns without throwing, so after a failed init a
     * later init call tries again.
     */
    private var isInitialized = false
    private var _token: String? = null
    /**
     * Callback from the most recent register call. The regId query and onTokenReceived both report
     * through it, and a newer register replaces it.
     */
    private var onTokenCallback: ((String, PushPlatform) -> Unit)? = null

    val token: String?
        get() = _token

    /**
     * Returns true if already initialized or on success, and false if the app id is blank or the
     * SDK throws. appContext is stored before the app id check, so even a false result leaves the
     * context set for showForegroundNotification.
     */
    fun init(context: android.content.Context): Boolean {
        if (isInitialized) {
            if (AppConfig.App.debug) println("🔵 [VivoPush] 已初始化，跳过")
            return true
        }
        appContext = context.applicationContext

        if (AppConfig.Push.vivoAppId.isBlank()) {
            if (AppConfig.App.debug) println("🟡 [VivoPush] Vivo AppId 未配置，跳过初始化")
            return false
        }

        // Channels are created before the SDK starts, so they also exist when initialization then
        // fails.
        createNotificationChannel(context)

        try {
            // The privacy statement is agreed to in the config every time init reaches this point,
            // with no check of its own.
            val config = PushConfig.Builder()
                .agreePrivacyStatement(true)
                .build()
            PushClient.getInstance(context.applicationContext).initialize(config)
            isInitialized = true
            if (AppConfig.App.debug) println("🟢 [VivoPush] Vivo Push SDK 初始化成功")
            return true
        } catch (e: VivoPushException) {
            AppLogger.e(TAG, "Vivo Push SDK 初始化失败: ${e.message}", e)
            return false
        } catch (e: Exception) {
            AppLogger.e(TAG, "Vivo Push SDK 初始化失败: ${e.message}", e)
            return false
        }
    }

    fun register(onTokenReceived: (token: String, platform: PushPlatform) -> Unit) {
        if (!isInitialized) {
            if (AppConfig.App.debug) println("🔵 [VivoPush] SDK 未初始化，跳过 register")
            return
        }
        // Stored before turnOnPush because the regId arrives asynchronously and is delivered
        // through this field.
        onTokenCallback = onTokenReceived

        val ctx = appContext ?: return
        PushClient.getInstance(ctx).turnOnPush(object : IPushActionListener {
            override fun onStateChanged(state: Int) {
                if (AppConfig.App.debug) {
                    println("🔵 [VivoPush] " + buildString {
                        append("turnOnPush state=")
                        append(state)
                    })
                }
                // Only state 0 leads on to the regId query; any other state is just logged.
                if (state == 0) {
                    PushClient.getInstance(ctx).getRegId(object : IPushQueryActionListener {
                        override fun onSuccess(regId: String) {
                            this@VivoPushService._token = regId
                            if (AppConfig.App.debug) println("🟢 [VivoPush] " + buildString {
                                append("获取 Vivo regId: ")
                                // Only the first 8 characters of the regId reach the debug log.
                                append(regId.take(8))
                                append("...")
                            })
                            onTokenCallback?.invoke(regId, PushPlatform.VIVO)
                        }

                        override fun onFail(code: Int) {
                            AppLogger.e(TAG, buildString {
                                append("获取 regId 失败 code=")
                                append(code)
                            }, null)
                        }
                    })
                }
            }
        })
    }

    /**
     * Accepts a regId delivered from outside register. It always overwrites _token but calls back
     * only if register has already stored a callback.
     */
    fun onTokenReceived(token: String) {
        _token = token
        if (AppConfig.App.debug) println("🟢 [VivoPush] " + buildString {
            append("收到 Vivo regId: ")
            append(token.take(8))
            append("...")
        })
        onTokenCallback?.invoke(token, PushPlatform.VIVO)
    }

    /**
     * Does nothing before init. _token is cleared as soon as turnOffPush is requested, without
     * waiting for its state callback.
     */
    fun unregister() {
        val ctx = appContext ?: return
        if (isInitialized) {
            PushClient.getInstance(ctx).turnOffPush(object : IPushActionListener {
                override fun onStateChanged(state: Int) {
                    if (AppConfig.App.debug) {
                        println("🔵 [VivoPush] " + buildString {
                            append("turnOffPush state=")
                            append(state)
                        })
                    }
                }
            })
            _token = null
            if (AppConfig.App.debug) println("🟢 [VivoPush] 已注销 Vivo 推送")
        }
    }

    /**
     * Returns null for a null map or when target, title and content are all absent; every other
     * key is optional. Numbers parse leniently, so conversation_type "2" gives 2 and "abc" gives
     * null.
     */
    fun pushMessageFromExtras(extras: Map<String, String>?): PushMessage? {
        if (extras == null) return null
        val target = extras["target"]
        val title = extras["title"]
        val content = extras["content"]
        if (target == null && title == null && content == null) return null
        return PushMessage(
            target = target,
            conversationId = extras["conversation_id"],
            url = extras["url"],
            title = title,
            body = content,
            peerUserId = extras["peer_user_id"],
            senderName = extras["sender_name"],
            senderFace = extras["sender_face"],
            conversationType = extras["conversation_type"]?.toIntOrNull(),
            peerGroupId = extras["peer_group_id"],
            groupName = extras["group_name"],
            groupFace = extras["group_face"],
            roomId = extras["room_id"],
            callType = extras["call_type"],
            inviterId = extras["inviter_id"],
            inviteTime = extras["invite_time"]?.toLongOrNull()
        )
    }

    /**
     * Every extra is turned into a string, with null values becoming "". If the extras yield
     * nothing, the data string and then each extra's key name are tried as raw input.
     */
    fun parsePushIntent(intent: Intent): PushMessage? {
        val bundle = intent.extras
        val extras = bundle?.keySet()?.associateWith { key ->
            bundle.get(key)?.toString().orEmpty()
        }

        val rawData = intent.dataString ?: "无"
        val rawExtras = extras?.toString() ?: "无"
        val className = intent.component?.className ?: "无"
        Log.i(TAG, "点击 Intent: extras=$rawExtras data=$rawData action=${intent.action ?: "无"} cls=$className")

        // 参数未能直接取到时，从 data 与 extras 的键名中尝试还原
        return pushMessageFromExtras(extras) ?: pushMessageFromRaw(
            intent.dataString,
            *(extras ?: emptyMap()).keys.toTypedArray()
        )
    }

    /**
     * Tries each non-blank string in order, and for each string the URI, JSON and query parsers in
     * that fixed order. The first non-null result wins.
     */
    fun pushMessageFromRaw(vararg raws: String?): PushMessage? {
        for (raw in raws) {
            if (raw.isNullOrBlank()) continue
            parseIntentUri(raw)?.let { return it }
            parseJsonBlob(raw)?.let { return it }
            parseQueryString(raw)?.let { return it }
        }
        return null
    }

    /**
     * Collects "S.key=value;" pairs. For "#Intent;S.target=chat;S.title=Hi;end" the result is
     * {target=chat, title=Hi}. A pair with no '=' or an empty key is skipped, and values are not
     * URL-decoded.
     */
    private fun parseIntentUri(raw: String): PushMessage? {
        if (!raw.contains("S.")) return null
        val extras = linkedMapOf<String, String>()
        var cursor = 0
        while (true) {
            val start = raw.indexOf("S.", cursor)
            if (start < 0) break
            // An "S." with no ';' after it ends the scan.
            val end = raw.indexOf(';', start + 2)
            if (end < 0) break
            val pair = raw.substring(start + 2, end)
            val eq = pair.indexOf('=')
            if (eq > 0) {
                extras[pair.substring(0, eq)] = pair.substring(eq + 1)
            }
            // Resuming at the ';' makes the next search start after the pair just read.
            cursor = end
        }
        if (extras.isEmpty()) return null
        Log.i(TAG, "从 Intent URI 还原推送参数: $extras")
        return pushMessageFromExtras(extras)
    }

    /**
     * Takes the text from the first '{' to the last '}', so any text around the object is ignored.
     * Nested values come through optString in their string form, and a parse error is logged and
     * yields null.
     */
    private fun parseJsonBlob(raw: String): PushMessage? {
        val start = raw.indexOf('{')
        val end = raw.lastIndexOf('}')
        if (start < 0 || end <= start) return null
        return try {
            val json = raw.substring(start, end + 1)
            val obj = org.json.JSONObject(json)
            val extras = linkedMapOf<String, String>()
            val keys = obj.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                extras[key] = obj.optString(key, "")
            }
            Log.i(TAG, "从 JSON 片段还原推送参数: $extras")
            pushMessageFromExtras(extras)
        } catch (e: Exception) {
            Log.w(TAG, "JSON 片段解析失败: ${e.message}")
            null
        }
    }

    private fun parseQueryString(raw: String): PushMessage? {
        val query = raw.substringAfter('?', "")
        if (query.isBlank() || !query.contains('=')) return null

        val extras = query.split('&')
            .mapNotNull { part ->
                val eq = part.indexOf('=')
                if (eq <= 0) null else part.substring(0, eq) to urlDecode(part.substring(eq + 1))
            }
            .toMap()

        if (extras.isEmpty()) return null
        Log.i(TAG, "从 query string 还原推送参数: $extras")
        return pushMessageFromExtras(extras)
    }

    private fun urlDecode(value: String): String {
        return try {
            // A malformed escape such as "%zz" makes decode throw, and the undecoded text is
            // returned instead.
            java.net.URLDecoder.decode(value, "UTF-8")
        } catch (e: Exception) {
            value
        }
    }

    /** 前台收到推送时由应用自行展示通知（正在查看该会话时不展示）。 */
    fun showForegroundNotification(msg: UPSNotificationMessage) {
        // Returns silently if init has not stored a context yet.
        val ctx = appContext ?: return
        val extras = msg.params
        val pushMessage = pushMessageFromExtras(extras)

        // The runtime notification permission exists only from API 33, so older versions skip this
        // check.
        if (Build.VERSION.SDK_INT >= 33 &&
            ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) {
            Log.w(TAG, "前台消息未展示：通知权限未授予 target=${pushMessage?.target}")
            return
        }

        val blockedChatId = pushMessage?.conversationId
        // Suppression applies only when target is "chat", a conversation id is present and the
        // tracker reports that conversation as open.
        if (pushMessage?.target == "chat" && blockedChatId != null &&
            ChatScreenTracker.isViewing(blockedChatId)
        ) {
            Log.i(TAG, "前台消息不展示：正在查看该会话 cid=$blockedChatId")
            return
        }

        // A blank or missing title falls back to a fixed default.
        val title = msg.title?.takeIf { it.isNotBlank() } ?: "新消息"
        val content = msg.content.orEmpty()
        val intent = Intent(ctx, MainActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // All SDK params are copied into the click intent, so parsePushIntent can rebuild the
            // message when the user taps it.
            extras?.forEach { (key, value) -> putExtra(key, value) }
        }
        // The key is chosen as the conversation id, then the url param, then the SDK message id.
        // Equal keys give equal notification ids, so a new push for the same conversation replaces
        // the earlier notification.
        val key = pushMessage?.conversationId
            ?: extras?.get("url")
            ?: msg.msgId.toString()
        // The same number serves as the PendingIntent request code, and FLAG_UPDATE_CURRENT then
        // refreshes the stored intent with the new extras.
        val notificationId = FOREGROUND_PENDING_BASE + key.hashCode()
        val pendingIntent = PendingIntent.getActivity(
            ctx,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val clientMsgId = extras?.get("msg_id")
        // A message whose msg_id the bridge reports as recently received is still posted, but
        // silently.
        val isDuplicate = clientMsgId != null && RecentMessageBridge.wasReceivedRecently(clientMsgId)
        // Target "notification" uses the social channel; every other target, null included, uses
        // the IM channel.
        val channelId = if (pushMessage?.target == "notification") CHANNEL_ID_SOCIAL else CHANNEL_ID_IM

        val builder = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(content)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
        if (isDuplicate) builder.setSilent(true)

        // notify can throw, so failures are only logged and the push is dropped.
        try {
            NotificationManagerCompat.from(ctx).notify(notificationId, builder.build())
            Log.i(TAG, "前台消息已自行展示通知: target=${pushMessage?.target} cid=$blockedChatId silent=$isDuplicate")
        } catch (e: Exception) {
            Log.w(TAG, "前台消息展示通知失败: ${e.message}")
        }
    }

    /** 创建通知渠道 */
    private fun createNotificationChannel(context: android.content.Context) {
        // Notification channels exist only from API 26, so earlier versions return here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return

        val notificationManager = context.getSystemService(android.app.NotificationManager::class.java) ?: return

        // Each channel is created only when missing, so repeated init calls leave existing
        // channels and their user settings untouched.
        if (notificationManager.getNotificationChannel(CHANNEL_ID_IM) == null) {
            val imChannel = NotificationChannel(
                CHANNEL_ID_IM,
                "IM即时通讯聊天离线消息",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "IM 私聊、群聊、音视频通话离线提醒"
                setShowBadge(true)
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(imChannel)
            if (AppConfig.App.debug) println("🔵 [VivoPush] " + buildString {
                append("通知渠道已创建: ")
                append(CHANNEL_ID_IM)
            })
        }

        if (notificationManager.getNotificationChannel(CHANNEL_ID_SOCIAL) == null) {
            val socialChannel = NotificationChannel(
                CHANNEL_ID_SOCIAL,
                "社交互动通知",
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "点赞、评论、关注、送礼等社交互动离线提醒"
                setShowBadge(true)
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(socialChannel)
            if (AppConfig.App.debug) println("🔵 [VivoPush] " + buildString {
                append("通知渠道已创建: ")
                append(CHANNEL_ID_SOCIAL)
            })
        }

        // This default channel is created too, although showForegroundNotification only ever picks
        // the IM or the social channel.
        if (notificationManager.getNotificationChannel(NOTIFICATION_CHANNEL_ID) == null) {
            val channel = NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                NOTIFICATION_CHANNEL_NAME,
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "接收聊天消息和互动通知"
                setShowBadge(true)
                enableVibration(true)
            }
            notificationManager.createNotificationChannel(channel)
            if (AppConfig.App.debug) println("🔵 [VivoPush] " + buildString {
                append("通知渠道已创建: ")
                append(NOTIFICATION_CHANNEL_ID)
            })
        }
    }

    /**
     * Offset added to the key's hash code to form both notification ids and PendingIntent request
     * codes.
     */
    private const val FOREGROUND_PENDING_BASE = 0x40000000
}
