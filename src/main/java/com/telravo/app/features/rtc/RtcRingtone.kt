/*
 * Exposes ringtone start and stop, delegating to the platform functions startRingtone and
 * stopRingtone.
 */
package com.telravo.app.features.rtc

/** 通话铃声 */
object RtcRingtone {
    /** 开始循环播放铃声 */
    fun start() {
        startRingtone()
    }

    /** 停止铃声播放并释放资源 */
    fun stop() {
        stopRingtone()
    }
}
