/*
 * Creates each of three renderers lazily from the bridge's application context: two unmirrored
 * ones for remote video (call page and floating window) and one mirrored one for local video. The
 * getters return them typed as Any?, so callers must cast. releaseAll detaches and releases
 * whatever exists, then clears the fields so the next getter call builds a new renderer.
 */
package com.telravo.app.features.rtc

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.service.LiveKitBridge
import io.livekit.android.renderer.TextureViewRenderer

/**
 * 通话视频渲染器持有者
 *
 * 按需懒创建通话页远程/本地渲染器与悬浮窗远程渲染器，
 * 并通过 [releaseAll] 统一解绑、释放。
 */
class CallVideoRendererHolder(private val bridge: LiveKitBridge) {

    // 通话页面使用的远程渲染器
    private var _pageRemote: TextureViewRenderer? = null
    // 通话页面使用的本地渲染器
    private var _pageLocal: TextureViewRenderer? = null
    // 悬浮窗使用的远程渲染器
    private var _floatRemote: TextureViewRenderer? = null

    /** 远程视频渲染器（通话页面） */
    fun pageRemote(): Any? {
        // Later calls return the same instance until releaseAll clears the field.
        if (_pageRemote == null) {
            _pageRemote = TextureViewRenderer(bridge.applicationContext()).apply { setMirror(false) }
            if (AppConfig.App.debug) println("🟢 [CallVideoRendererHolder] 通话页远程渲染器 创建")
        }
        return _pageRemote
    }

    /** 本地视频渲染器（通话页面，镜像显示） */
    fun pageLocal(): Any? {
        if (_pageLocal == null) {
            _pageLocal = TextureViewRenderer(bridge.applicationContext()).apply { setMirror(true) }
            if (AppConfig.App.debug) println("🟢 [CallVideoRendererHolder] 通话页本地渲染器 创建")
        }
        return _pageLocal
    }

    /** 悬浮窗远程渲染器 */
    fun floatRemote(): Any? {
        if (_floatRemote == null) {
            _floatRemote = TextureViewRenderer(bridge.applicationContext()).apply { setMirror(false) }
            if (AppConfig.App.debug) println("🟢 [CallVideoRendererHolder] 悬浮窗远程渲染器 创建")
        }
        return _floatRemote
    }

    /** 解绑并释放所有渲染器 */
    fun releaseAll() {
        // Renderers never created are null and skipped. Each renderer has its own try, so one
        // failure does not stop the others.
        listOf(_pageRemote, _pageLocal, _floatRemote).forEach { renderer ->
            renderer?.let {
                // Detaching comes first; if it throws, release is not called for that renderer.
                try { bridge.detachVideoRenderer(it); it.release() } catch (e: Exception) {
                    if (AppConfig.App.debug) println("🟡 [CallVideoRendererHolder] 释放渲染器异常: ${e.message}")
                }
            }
        }
        // Fields are cleared even when releasing threw.
        _pageRemote = null
        _pageLocal = null
        _floatRemote = null
        if (AppConfig.App.debug) println("🟢 [CallVideoRendererHolder] 全部渲染器已释放")
    }
}
