/*
 * Logs each stage of a rewarded-video ad as reported through the drama SDK's ad listener
 * callbacks. Progress events (request, success, show, play, pause, resume, complete, click, reward
 * verification, skip) print to standard output only when AppConfig.App.debug is true. Request
 * failures and no-fill go through AppLogger.e whatever the flag. Every message ends with the SDK's
 * extra map, formatted by describe.
 */
package com.telravo.app.features.drama

import com.bytedance.sdk.djx.interfaces.listener.IDJXAdListener
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.AppLogger

/**
 * 广告 timing 诊断监听器 —— 记录激励视频请求/展示/播放/奖励时机。
 */
internal object AdTimingListener : IDJXAdListener() {
    override fun onDJXAdRequest(map: MutableMap<String, Any>?) {
        // Debug-only progress lines use println rather than AppLogger, so they do not pass through
        // the app's logger.
        if (AppConfig.App.debug) println("🟢 [ShortDrama] ${"激励视频开始请求"} ${describe(map)}")
    }
    override fun onDJXAdRequestSuccess(map: MutableMap<String, Any>?) {
        if (AppConfig.App.debug) println("🟢 [ShortDrama] ${"激励视频请求成功"} ${describe(map)}")
    }
    /**
     * Failures are logged even when debug is off, so missing ads can still be traced.
     */
    override fun onDJXAdRequestFail(code: Int, message: String?, map: MutableMap<String, Any>?) {
        AppLogger.e("ShortDrama", "激励视频请求失败 code=$code msg=$message ${describe(map)}")
    }
    override fun onDJXAdFillFail(map: MutableMap<String, Any>?) {
        AppLogger.e("ShortDrama", "激励视频无填充 ${describe(map)}")
    }
    override fun onDJXAdShow(map: MutableMap<String, Any>?) {
        if (AppConfig.App.debug) println("🟢 [ShortDrama] ${"激励视频展示"} ${describe(map)}")
    }
    override fun onDJXAdPlayStart(map: MutableMap<String, Any>?) {
        if (AppConfig.App.debug) println("🟢 [ShortDrama] ${"激励视频开始播放"} ${describe(map)}")
    }
    override fun onDJXAdPlayPause(map: MutableMap<String, Any>?) {
        if (AppConfig.App.debug) println("🟢 [ShortDrama] ${"激励视频暂停"} ${describe(map)}")
    }
    override fun onDJXAdPlayContinue(map: MutableMap<String, Any>?) {
        if (AppConfig.App.debug) println("🟢 [ShortDrama] ${"激励视频继续播放"} ${describe(map)}")
    }
    override fun onDJXAdPlayComplete(map: MutableMap<String, Any>?) {
        if (AppConfig.App.debug) println("🟢 [ShortDrama] ${"激励视频播放完成"} ${describe(map)}")
    }
    override fun onDJXAdClicked(map: MutableMap<String, Any>?) {
        if (AppConfig.App.debug) println("🟢 [ShortDrama] ${"激励视频被点击（跳转广告落地页）"} ${describe(map)}")
    }
    override fun onRewardVerify(map: MutableMap<String, Any>?) {
        if (AppConfig.App.debug) println("🟢 [ShortDrama] ${"激励视频奖励校验通过"} ${describe(map)}")
    }
    override fun onSkippedVideo(map: MutableMap<String, Any>?) {
        if (AppConfig.App.debug) println("🟢 [ShortDrama] ${"激励视频被跳过"} ${describe(map)}")
    }

    /**
     * Formats the extra map as "{k1=v1, k2=v2}" in the map's iteration order. A null or empty map
     * yields an empty string, so the log line simply ends after its label.
     */
    private fun describe(map: Map<String, Any?>?): String =
        if (map.isNullOrEmpty()) "" else map.entries.joinToString(", ", prefix = "{", postfix = "}") { "${it.key}=${it.value}" }
}
