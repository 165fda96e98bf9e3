/*
 * Posts one high-priority incoming-call notification for audio or video invites. Its full-screen
 * intent opens MainActivity with the call details as extras. init must run first: it stores the
 * application context that the other methods read, and until then showInvite and cancel do
 * nothing. All invites share one notification id, so a new invite replaces the one showing and
 * cancel removes it. The channel is created lazily, once.
 */
package com.telravo.app.core.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.telravo.app.MainActivity
import com.telravo.app.R
import com.telravo.app.core.config.AppConfig

/**
 * 音视频来电通知：应用不在前台时发出带全屏意图的来电通知。
 */
object RtcIncomingCallNotifier {

    private const val CHANNEL_ID = "rtc_incoming_call"
    private const val NOTIFY_ID = 1_381_253_889
    private const val CHANNEL_NAME = "音视频通话"

    private var appContext: Context? = null

    fun init(context: Context) {
        appContext = context.applicationContext
        ensureChannel()
    }

    fun showInvite(
        roomID: String,
        inviterID: String,
        inviterName: String,
        inviterFaceURL: String,
        callType: String,
        conversationID: String,
        inviteTimestamp: Long,
        isGroup: Boolean = false,
        groupID: String? = null,
        groupName: String? = null,
        groupFaceURL: String? = null,
    ) {
        // Invites missing a room or inviter id are dropped without posting anything.
        val ctx = appContext ?: return
        if (roomID.isBlank() || inviterID.isBlank()) return

        // Nothing is posted while PushSceneTracker.foreground holds true.
        if (PushSceneTracker.foreground.value) {
            return
        }

        ensureChannel()
        val manager = NotificationManagerCompat.from(ctx)
        if (!manager.areNotificationsEnabled()) return

        val launch = Intent(ctx, MainActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from outside an activity context. CLEAR_TOP
            // brings an existing MainActivity forward by finishing the activities above it.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
            putExtra("target", "rtc_call")
            putExtra("roomId", roomID)
            putExtra("callType", callType)
            putExtra("inviterId", inviterID)
            putExtra("inviteTime", inviteTimestamp)
            if (conversationID.isNotBlank()) {
                putExtra("conversationId", conversationID)
            }
            if (inviterName.isNotBlank()) {
                putExtra("senderName", inviterName)
            }
            if (inviterFaceURL.isNotBlank()) {
                putExtra("senderFace", inviterFaceURL)
            }
            // conversationType 2 and the group fields are added only for group invites, and each
            // group field only when it is non-blank.
            if (isGroup) {
                putExtra("conversationType", 2)
                groupID?.takeIf { it.isNotBlank() }?.let { putExtra("peerGroupId", it) }
                groupName?.takeIf { it.isNotBlank() }?.let { putExtra("groupName", it) }
                groupFaceURL?.takeIf { it.isNotBlank() }?.let { putExtra("groupFace", it) }
            }
        }
        val piFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        // The room id's hash is the request code, so different rooms get separate PendingIntents.
        // FLAG_UPDATE_CURRENT refreshes the extras when the same room is invited again.
        // FLAG_IMMUTABLE supplies the mutability flag that Android 12 and later require.
        val contentIntent = PendingIntent.getActivity(ctx, roomID.hashCode(), launch, piFlags)

        // Any callType other than "video" is labelled a voice call.
        val typeLabel = if (callType == "video") "视频通话邀请" else "语音通话邀请"
        val content = if (isGroup && !groupName.isNullOrBlank()) {
            "$inviterName 邀请你加入「$groupName」"
        } else if (inviterName.isNotBlank()) {
            "$inviterName 邀请你通话"
        } else {
            "收到新的通话邀请"
        }

        // The notification is ongoing and not auto-cancelled, so it stays until cancel runs or the
        // 60 000 ms timeout removes it. One PendingIntent serves both a tap and the full-screen
        // launch.
        val builder = NotificationCompat.Builder(ctx, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(typeLabel)
            .setContentText(content)
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            .setTimeoutAfter(60_000)
            .setContentIntent(contentIntent)
            .setFullScreenIntent(contentIntent, true)

        // Posting failures are caught and only logged in debug builds, so no exception reaches the
        // caller.
        try {
            manager.notify(NOTIFY_ID, builder.build())
            if (AppConfig.App.debug) {
                println("🟢 [RtcIncomingCallNotifier] 来电通知已展示 roomID=$roomID isGroup=$isGroup fullScreen=${ctx.canUseFullScreen()}")
            }
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [RtcIncomingCallNotifier] 来电通知展示失败: ${e.message}")
            }
        }
    }

    fun cancel() {
        val ctx = appContext ?: return
        try {
            NotificationManagerCompat.from(ctx).cancel(NOTIFY_ID)
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [RtcIncomingCallNotifier] 取消失败来电通知: ${e.message}")
            }
        }
    }

    private fun ensureChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val ctx = appContext ?: return
        val manager = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // An existing channel is left as it is. Android fixes a channel's sound and importance
        // once created, so later edits below reach only new installs.
        if (manager.getNotificationChannel(CHANNEL_ID) != null) return

        val ch = NotificationChannel(
            CHANNEL_ID,
            CHANNEL_NAME,
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = "音视频通话来电提醒"
            setShowBadge(false)
            enableVibration(true)
            // Vibration starts at once, then alternates 800 ms on and 600 ms off for three pulses.
            vibrationPattern = longArrayOf(0, 800, 600, 800, 600, 800)
            val ring = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            if (ring != null) {
                setSound(
                    ring,
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build(),
                )
            }
            lockscreenVisibility = NotificationCompat.VISIBILITY_PUBLIC
        }
        manager.createNotificationChannel(ch)
    }

    private fun Context.canUseFullScreen(): Boolean {
        // canUseFullScreenIntent exists only from Android 14, so earlier versions report true. The
        // result feeds only the debug log.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true
        return try {
            val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            nm.canUseFullScreenIntent()
        } catch (e: Exception) {
            false
        }
    }
}
