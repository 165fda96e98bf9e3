/*
 * Plays an in-app message alert with three stages of fallback: first the bundled raw sound through
 * MediaPlayer, then the system default notification ringtone, then a 200 ms vibration. The init
 * extension stores a context in a file-level variable that every later step reads, so it must run
 * before playNotificationSound, or nothing plays. playNotificationSound posts the work to the main
 * looper. There, newNotifyPlayer builds a player from the raw resource, playOnMainThread
 * configures and starts it, and each failure hands off to fallbackToSystem, which hands off in
 * turn to fallbackToVibrate.
 */
package com.telravo.app.core.notification

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

import com.telravo.app.R
import com.telravo.app.core.util.AppLogger

/**
 * Holds the application context rather than the caller's context, so keeping it at file level does
 * not pin a screen. It stays null until init runs.
 */
private var appContext: Context? = null

fun MessageNotificationManager.init(context: Context) {
    appContext = context.applicationContext
}

/**
 * 应用内消息提示音播放：优先播放内置提示音，失败时退到系统默认通知音，再退到震动。
 */
fun playNotificationSound() {
    // 切到主线程播放
    Handler(Looper.getMainLooper()).post { playOnMainThread() }
}

private fun playOnMainThread() {
    val ctx = appContext
    // Every fallback needs this context, so without init not even the vibration stage runs.
    if (ctx == null) {
        AppLogger.w("MsgNotify", "appContext 为空")
        return
    }

    // 方案 1：MediaPlayer 播放内置提示音
    val mp = newNotifyPlayer(ctx)
    if (mp != null) {
        try {
            // On API 26 and up the player is tagged as a notification sound through
            // AudioAttributes. Below that the deprecated notification stream type is used. Either
            // one has to be set before prepare() for it to take effect.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                mp.setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .build()
                )
            } else {
                @Suppress("DEPRECATION")
                mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION)
            }
            // prepare() is synchronous, so a failure here throws into the catch below and never
            // reaches the error listener.
            mp.prepare()
            mp.setVolume(0.7f, 0.7f)
            // Each call creates a fresh player, so it releases itself when playback finishes.
            mp.setOnCompletionListener { it.release() }
            // Returning true marks the error as handled, so the completion listener is not also
            // invoked for this failure. The listener then moves on to the system sound.
            mp.setOnErrorListener { player, what, extra ->
                player.release()
                AppLogger.w("MsgNotify", "MediaPlayer error what=$what extra=$extra")
                fallbackToSystem(ctx)
                true
            }
            mp.start()
            AppLogger.d("MsgNotify", "MediaPlayer.create 提示音已播放")
            // Returning here skips the fallbacks. Errors that happen later during playback arrive
            // through the error listener instead.
            return
        } catch (e: Exception) {
            mp.release()
            AppLogger.w("MsgNotify", "MediaPlayer 异常: ${e.message}")
        }
    } else {
        AppLogger.w("MsgNotify", "MediaPlayer.create 返回 null，raw 资源加载失败")
    }

    // 方案 2：系统默认通知音
    fallbackToSystem(ctx)
}

private fun newNotifyPlayer(ctx: Context): MediaPlayer? {
    // Any exception while opening the raw resource becomes null, which playOnMainThread logs as a
    // load failure before it falls back.
    val afd = runCatching { ctx.resources.openRawResourceFd(R.raw.msg_notify) }.getOrNull() ?: return null
    val player = MediaPlayer()
    return try {
        player.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
        player
    } catch (e: Exception) {
        player.release()
        null
    } finally {
        // Runs on both the success and the failure path. The player no longer needs the descriptor
        // once setDataSource has returned.
        afd.close()
    }
}

private fun fallbackToSystem(ctx: Context) {
    try {
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val ringtone = RingtoneManager.getRingtone(ctx, uri)
        // A null ringtone and an exception both fall through to vibration.
        if (ringtone != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ringtone.audioAttributes = AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build()
            }
            ringtone.play()
            AppLogger.d("MsgNotify", "系统通知音已播放")
            return
        }
    } catch (e: Exception) {
        AppLogger.w("MsgNotify", "系统通知音失败: ${e.message}")
    }
    // 方案 3：震动
    fallbackToVibrate(ctx)
}

@Suppress("DEPRECATION")
private fun fallbackToVibrate(ctx: Context) {
    try {
        // API 31 and up reach the vibrator through VibratorManager, and older versions use the
        // deprecated Vibrator service. Both paths request a 200 ms one-shot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vibratorManager = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as? VibratorManager
            vibratorManager?.defaultVibrator?.vibrate(VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            val vibrator = ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
            vibrator?.vibrate(200)
        }
        AppLogger.d("MsgNotify", "震动兜底已触发")
    } catch (e: Exception) {
        AppLogger.w("MsgNotify", "震动也失败: ${e.message}")
    }
}

/**
 * Always returns true, so this check never suppresses the local sound.
 */
fun shouldPlayLocalNotificationSound(): Boolean {
    return true
}
