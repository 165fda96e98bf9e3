/*
 * Plays the call ringtone on Android through one MediaPlayer held in file-level state. init must
 * run first to store a context; without it, start only logs and returns. Start and stop are both
 * posted to the main looper, so the player is only touched on the main thread and the calls run in
 * the order they were posted. A start while the player is already playing is ignored, and an error
 * releases the player and clears the reference.
 */
package com.telravo.app.features.rtc

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper

import com.telravo.app.core.config.AppConfig

private var appContext: Context? = null
private var ringtonePlayer: MediaPlayer? = null

fun RtcRingtone.init(context: Context) {
    // Keeps the application context rather than the one passed in, so a shorter-lived Context such
    // as an Activity is not retained.
    appContext = context.applicationContext
}

fun startRingtone() {
    Handler(Looper.getMainLooper()).post { startOnMainThread() }
}

fun stopRingtone() {
    Handler(Looper.getMainLooper()).post { stopOnMainThread() }
}

private fun startOnMainThread() {
    val ctx = appContext ?: run {
        if (AppConfig.App.debug) println("🟡 [RtcRingtone] appContext 为空，无法播放铃声")
        return
    }

    // 已经在播则忽略
    if (ringtonePlayer?.isPlaying == true) {
        if (AppConfig.App.debug) println("🔵 [RtcRingtone] 铃声已在播放中，忽略重复启动")
        return
    }

    // A leftover player that is not playing is released before a new one is created.
    ringtonePlayer?.release()

    val mp = MediaPlayer.create(ctx, com.telravo.app.R.raw.rtc_ringtone)
    if (mp == null) {
        if (AppConfig.App.debug) println("🟡 [RtcRingtone] MediaPlayer.create 返回 null，raw 资源加载失败")
        return
    }
    try {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            mp.setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(android.media.AudioAttributes.USAGE_VOICE_COMMUNICATION_SIGNALLING)
                    .build()
            )
        } else {
            @Suppress("DEPRECATION")
            mp.setAudioStreamType(android.media.AudioManager.STREAM_VOICE_CALL)
        }
        mp.isLooping = true
        mp.setVolume(0.8f, 0.8f)
        mp.setOnErrorListener { p, what, extra ->
            if (AppConfig.App.debug) println("🟡 [RtcRingtone] MediaPlayer error what=$what extra=$extra")
            p.release()
            ringtonePlayer = null
            // Returning true marks the error as handled, so MediaPlayer does not go on to call a
            // completion listener.
            true
        }
        mp.start()
        // The reference is set only after start succeeds; if anything throws, the catch releases
        // the player and nothing is kept.
        ringtonePlayer = mp
        if (AppConfig.App.debug) println("🟢 [RtcRingtone] 铃声开始循环播放")
    } catch (e: Exception) {
        mp.release()
        if (AppConfig.App.debug) println("🟡 [RtcRingtone] 播放异常: ${e.message}")
    }
}

private fun stopOnMainThread() {
    val mp = ringtonePlayer ?: return
    try {
        if (mp.isPlaying) mp.stop()
        mp.release()
    } catch (e: Exception) {
        if (AppConfig.App.debug) println("🟡 [RtcRingtone] 停止异常: ${e.message}")
    }
    // Cleared even when stop or release threw, so the next start builds a fresh player.
    ringtonePlayer = null
    if (AppConfig.App.debug) println("🟢 [RtcRingtone] 铃声已停止")
}
