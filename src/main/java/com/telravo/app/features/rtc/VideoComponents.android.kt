/*
 * Three composables show LiveKit video by taking a TextureViewRenderer from the per-bridge holder
 * in VideoRendererRegistry and hosting it in an AndroidView. Each one then polls the bridge in a
 * LaunchedEffect to attach a track, until the bridge reports success or the attempt cap runs out.
 * A shared guard detaches the renderer from the bridge when the composable leaves composition. The
 * renderer is remembered per bridge, so the view that gets attached and later detached is the one
 * being displayed.
 */
package com.telravo.app.features.rtc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.service.LiveKitBridge

import io.livekit.android.renderer.TextureViewRenderer

import kotlinx.coroutines.delay

/**
 * Android 实际视频渲染组件。
 * 通过 [VideoRendererRegistry] 获取渲染器，并重试绑定 LiveKit VideoTrack；
 * 绑定日志受 [AppConfig.App.debug] 控制。
 */
@Composable
fun RemoteVideoRenderer(
    modifier: Modifier,
    bridge: LiveKitBridge,
    userID: String,
) {
    val holder = remember(bridge) { VideoRendererRegistry.holder(bridge) }
    // The `as` cast throws ClassCastException if the holder returns anything other than a
    // TextureViewRenderer.
    val renderer = remember(bridge) { holder.pageRemote() as TextureViewRenderer }

    LiveKitBridgeRendererGuard(bridge, renderer)

    // Keyed on bridge and userID, so a change to either cancels the running loop and restarts
    // counting from zero.
    LaunchedEffect(bridge, userID) {
        var attempt = 0
        var bound = false
        // The first attempt runs immediately and later ones wait 500ms, so 30 attempts span about
        // 14.5 s of waiting; on timeout the failure is only logged and nothing retries.
        while (!bound && attempt < 30) {
            // 每次重试前等待 500ms
            if (attempt > 0) {
                delay(500)
            }
            attempt += 1
            // An empty userID falls back to the bridge overload that takes no user.
            val ok = if (userID.isNotEmpty()) {
                bridge.attachRemoteVideoTo(renderer, userID)
            } else {
                bridge.attachRemoteVideoTo(renderer)
            }
            if (ok) {
                if (AppConfig.App.debug) {
                    println("🟢 [VideoComponents] 远程视频轨道 绑定成功 (尝试 $attempt 次, userID=$userID)")
                }
                bound = true
            }
        }
        if (!bound) {
            if (AppConfig.App.debug) {
                println("🟡 [VideoComponents] 远程视频轨道 绑定超时 (userID=$userID)")
            }
        }
    }

    // The factory returns the already-remembered renderer instead of building a new view.
    AndroidView(
        factory = { renderer },
        modifier = modifier,
    )
}

/** 组件离开组合时从 bridge 解绑渲染器。 */
@Composable
private fun LiveKitBridgeRendererGuard(bridge: LiveKitBridge, renderer: Any?) {
    // If bridge or renderer changes, or on leaving composition, onDispose detaches the previously
    // captured renderer.
    DisposableEffect(bridge, renderer) {
        onDispose {
            if (renderer != null) {
                bridge.detachVideoRenderer(renderer)
            }
        }
    }
}

@Composable
fun LocalVideoRenderer(
    modifier: Modifier,
    bridge: LiveKitBridge,
) {
    val holder = remember(bridge) { VideoRendererRegistry.holder(bridge) }
    val renderer = remember(bridge) { holder.pageLocal() as TextureViewRenderer }

    LiveKitBridgeRendererGuard(bridge, renderer)

    // Keyed only on bridge; 20 attempts give about 9.5 s of waiting.
    LaunchedEffect(bridge) {
        var attempt = 0
        var bound = false
        while (!bound && attempt < 20) {
            if (attempt > 0) {
                delay(500)
            }
            attempt += 1
            val ok = bridge.attachLocalVideoTo(renderer)
            if (ok) {
                if (AppConfig.App.debug) {
                    println("🟢 [VideoComponents] 本地视频轨道 绑定成功 (尝试 $attempt 次)")
                }
                bound = true
            }
        }
        if (!bound) {
            if (AppConfig.App.debug) {
                println("🟡 [VideoComponents] 本地视频轨道 绑定超时")
            }
        }
    }

    AndroidView(
        factory = { renderer },
        modifier = modifier,
    )
}

@Composable
fun FloatingRemoteVideoRenderer(
    modifier: Modifier,
    bridge: LiveKitBridge,
) {
    val holder = remember(bridge) { VideoRendererRegistry.holder(bridge) }
    // Uses the holder's floatRemote slot, separate from pageRemote, and attaches without a userID.
    val renderer = remember(bridge) { holder.floatRemote() as TextureViewRenderer }

    LiveKitBridgeRendererGuard(bridge, renderer)

    LaunchedEffect(bridge) {
        var attempt = 0
        var bound = false
        while (!bound && attempt < 30) {
            if (attempt > 0) {
                delay(500)
            }
            attempt += 1
            val ok = bridge.attachRemoteVideoTo(renderer)
            if (ok) {
                if (AppConfig.App.debug) {
                    println("🟢 [VideoComponents] 悬浮窗远程视频轨道 绑定成功 (尝试 $attempt 次)")
                }
                bound = true
            }
        }
        if (!bound) {
            if (AppConfig.App.debug) {
                println("🟡 [VideoComponents] 悬浮窗远程视频轨道 绑定超时")
            }
        }
    }

    AndroidView(
        factory = { renderer },
        modifier = modifier,
    )
}
