/*
 * Handles the MiPush SDK's broadcast callbacks for the app. A successful registration result hands
 * its regId to XiaomiPushService.onRegIdReceived, which stores it and invokes whatever token
 * callback register() left there. A notification tap turns the message's title, content and string
 * extras into a PushMessage and routes it through PushManager.onNotificationTappedDirect. After
 * that, MainActivity is started if it is not resumed. Pass-through messages and notification
 * arrivals are only logged.
 */
package com.telravo.app.core.push.vendor

import android.content.Context
import android.content.Intent
import android.util.Log
import com.telravo.app.MainActivity
import com.telravo.app.core.push.PushManager
import com.telravo.app.core.push.PushMessage
import com.xiaomi.mipush.sdk.MiPushCommandMessage
import com.xiaomi.mipush.sdk.MiPushMessage
import com.xiaomi.mipush.sdk.PushMessageReceiver

class XiaomiMessageReceiver : PushMessageReceiver() {

    companion object {
        private const val TAG = "XiaomiPush"
    }

    /**
     * 读取扩展字段，未找到时再尝试 "extra." 前缀的键
     */
    private fun MiPushMessage.extraVal(key: String): String? {
        // Returns null when the message has no extra map. A value under the plain key that is
        // missing or not a String falls through to the "extra."-prefixed key, so key "url" tries
        // "url" and then "extra.url".
        val ext = extra ?: return null
        return (ext[key] as? String)
            ?: (ext["extra.$key"] as? String)
    }

    override fun onReceiveRegisterResult(
        context: Context,
        message: MiPushCommandMessage,
    ) {
        val commands = message.commandArguments
        // The first argument is the command name. On a successful register, the second argument is
        // the regId.
        if (commands != null && commands.isNotEmpty()) {
            val cmd = commands[0]
            val resultCode = message.resultCode
            Log.d(TAG, "注册结果: command=$cmd code=$resultCode args=${message.commandArguments}")
            // resultCode is a Long, hence 0L; the size check keeps commands[1] in bounds.
            if ("register" == cmd && resultCode == 0L && commands.size > 1) {
                val regId = commands[1]
                XiaomiPushService.onRegIdReceived(regId)
                // Only the first 8 characters of the regId reach the log.
                Log.i(TAG, "小米 regId 获取成功: ${regId.take(8)}...")
            }
        }
    }

    override fun onReceivePassThroughMessage(
        context: Context,
        message: MiPushMessage,
    ) {
        Log.d(TAG, "收到透传消息: title=${message.title} content=${message.content}")
    }

    override fun onNotificationMessageClicked(
        context: Context,
        message: MiPushMessage,
    ) {
        Log.i(TAG, "通知栏点击: title=${message.title} content=${message.content} extra=${message.extra}")

        // Numeric extras are parsed leniently: "abc" or a missing value gives a null
        // conversationType or inviteTime instead of throwing.
        val pushMessage = PushMessage(
            target = message.extraVal("target"),
            conversationId = message.extraVal("conversation_id"),
            url = message.extraVal("url"),
            title = message.title,
            body = message.content,
            peerUserId = message.extraVal("peer_user_id"),
            senderName = message.extraVal("sender_name"),
            senderFace = message.extraVal("sender_face"),
            conversationType = message.extraVal("conversation_type")?.toIntOrNull(),
            peerGroupId = message.extraVal("peer_group_id"),
            groupName = message.extraVal("group_name"),
            groupFace = message.extraVal("group_face"),
            // 音视频通话字段
            roomId = message.extraVal("room_id"),
            callType = message.extraVal("call_type"),
            inviterId = message.extraVal("inviter_id"),
            inviteTime = message.extraVal("invite_time")?.toLongOrNull(),
        )
        // A tap is routed only if at least one of these is present. A notification with no target,
        // conversation or url extras and a blank title and content is ignored.
        if (pushMessage.target != null || pushMessage.conversationId != null ||
            pushMessage.url != null || !message.title.isNullOrBlank() || !message.content.isNullOrBlank()
        ) {
            // 🔥 点击通知 = 用户主动交互，直接回调路由
            PushManager.onNotificationTappedDirect(pushMessage)

            // 🔥 点击小米通知后，确保 MainActivity 在前台
            ensureMainActivityForeground(context)
        }
    }

    /**
     * 🔥 MainActivity 不在前台时，主动拉起。
     */
    private fun ensureMainActivityForeground(context: Context) {
        // When MainActivity.appResumed is true, nothing is started.
        if (MainActivity.appResumed) return

        Log.i(TAG, "点击通知但主界面不在前台 → 主动拉起 MainActivity")
        // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK. Any exception
        // from startActivity is caught and logged, so the tap handling above still completes.
        runCatching {
            val intent = Intent(context, MainActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }.onFailure { e ->
            Log.w(TAG, "拉起 MainActivity 失败（后台启动限制?）: ${e.message}")
        }
    }

    /**
     * Arrival is only logged; routing happens on tap.
     */
    override fun onNotificationMessageArrived(
        context: Context,
        message: MiPushMessage,
    ) {
        Log.d(TAG, "通知到达: title=${message.title} content=${message.content}")
    }
}
