/*
 * Shows the full-screen page for an outgoing, incoming or ended call, driven by state flows read
 * from a CallScreenModel kept for as long as this content stays composed. Each change of call
 * state feeds three effects. One replaces this screen with InCallScreen once the call is
 * connecting or connected. One starts or stops the ringtone. One latches the ended state, waits
 * 1.5 seconds, resets RtcCallManager and pops the screen. The layout puts the peer avatar, or a
 * gradient, under a blurred card layer whose content is picked by the same state.
 */
package com.telravo.app.features.rtc

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.AsyncImage
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.blur.BlurVisualEffect
import dev.chrisbanes.haze.blur.HazeColorEffect
import kotlinx.coroutines.delay

/**
 * 主叫/来电页
 *
 * CallScreen 显示 CALLING（等待）、RINGING（来电）、ENDED（结束）三态。
 * CONNECTING/CONNECTED 时替换为 InCallScreen。
 */
data class CallScreen(val isIncoming: Boolean = false) : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when no Voyager navigator is provided above this screen, so the
        // screen must be shown inside one.
        val navigator = LocalNavigator.currentOrThrow
        // The model lives only while this content is in composition; if the screen leaves and
        // comes back, a new model is created, and the buttons below call hangup, accept and reject
        // on it.
        val model = remember { CallScreenModel() }
        val hazeState = remember { HazeState() }
        // Each emission recomposes the screen, and callState is the key for the navigation and
        // ringtone effects below.
        val callState by model.callState.collectAsState()
        val callType by model.callType.collectAsState()
        val peerName by model.peerName.collectAsState()
        val peerFaceURL by model.peerFaceURL.collectAsState()
        val endReason by model.endReason.collectAsState()

        // 进入页面时清除焦点并收起键盘
        val focusManager = LocalFocusManager.current
        val keyboardController = LocalSoftwareKeyboardController.current
        // The Unit key makes this run once each time the screen enters composition, not on every
        // recomposition.
        LaunchedEffect(Unit) {
            focusManager.clearFocus()
            keyboardController?.hide()
        }

        // 接通后替换为 InCallScreen
        LaunchedEffect(callState) {
            // Both CONNECTING and CONNECTED trigger the swap, and replace removes this screen from
            // the stack so going back does not return to it.
            if (callState == RtcCallState.CONNECTED || callState == RtcCallState.CONNECTING) {
                if (AppConfig.App.debug) println("🟢 [CallScreen] 通话接通，跳转 InCallScreen")
                navigator.replace(InCallScreen())
            }
        }

        // 按 callState 播放/停止铃声，页面销毁时停止
        DisposableEffect(callState) {
            // Because the effect is keyed on callState, the previous onDispose runs before this
            // block. A move from CALLING to RINGING therefore stops the ringtone and starts it
            // again.
            when (callState) {
                RtcCallState.CALLING, RtcCallState.RINGING -> {
                    if (AppConfig.App.debug) println("🔵 [CallScreen] 开始播放铃声 callState=$callState")
                    RtcRingtone.start()
                }
                else -> {
                    if (AppConfig.App.debug) println("🔵 [CallScreen] 停止铃声 callState=$callState")
                    RtcRingtone.stop()
                }
            }
            // This runs on every key change and also when the screen leaves composition, so the
            // ringtone stops after a replace or a pop.
            onDispose {
                if (AppConfig.App.debug) println("🔵 [CallScreen] CallScreen 销毁，停止铃声")
                RtcRingtone.stop()
            }
        }

        // This latch stays true once set, even if callState later moves away from ENDED, so the
        // end sequence runs only once.
        var callEnded by remember { mutableStateOf(false) }

        // This assignment happens during composition and causes another recomposition; the
        // !callEnded guard keeps that from repeating.
        if (callState == RtcCallState.ENDED && !callEnded) {
            callEnded = true
            if (AppConfig.App.debug) println("🟢 [CallScreen] 通话结束: $endReason")
        }

        // 结束后延迟 1.5 秒重置通话并返回
        LaunchedEffect(callEnded) {
            // The first run, with false, does nothing. If the screen leaves composition during the
            // delay, the coroutine is cancelled and neither the reset nor the pop runs.
            if (callEnded) {
                delay(1500)
                // The shared call state is reset before the screen is popped.
                RtcCallManager.reset()
                AppNavigator.pop()
            }
        }

        // ========== 全屏背景 ==========
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0F0F0F)),
            contentAlignment = Alignment.TopStart
        ) {
            // 底层：头像大图
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .hazeSource(hazeState) // 标记为模糊源
            ) {
                // An empty URL falls back to the gradient instead of loading an image.
                if (peerFaceURL.isNotEmpty()) {
                    AsyncImage(
                        model = peerFaceURL,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    // 无头像时用渐变背景
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    colors = listOf(
                                        Color(0xFF1A1A2E),
                                        Color(0xFF16213E),
                                        Color(0xFF0F3460)
                                    )
                                )
                            )
                    )
                }
                // 暗色遮罩
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.55f))
                )
            }

            // ========== 卡片区域：hazeEffect 高斯模糊（穿透底层头像） ==========
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .hazeEffect(hazeState) {
                        // The existing BlurVisualEffect is reused if there is one; otherwise a new
                        // one is created and assigned. Its radius, noise and tint are then set
                        // each time the block runs.
                        val self = this
                        (self.visualEffect as? BlurVisualEffect ?: BlurVisualEffect()).also {
                            self.visualEffect = it
                            it.blurRadius = 15.dp // 模糊半径：越大越模糊
                            it.noiseFactor = 0.08f // 适量噪点增加质感
                            // 半透明暗色叠加，提升卡片文字对比度
                            it.colorEffects = listOf(
                                HazeColorEffect.tint(Color.Black.copy(alpha = 0.35f))
                            )
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                // This when has no else branch, so CONNECTING, CONNECTED and any other state leave
                // the card empty until the replace takes effect.
                when {
                    callState == RtcCallState.CALLING ->
                        CallingContent(
                            peerName = peerName,
                            peerFaceURL = peerFaceURL,
                            callType = callType,
                            onCancel = { model.hangup() }
                        )
                    callState == RtcCallState.RINGING ->
                        RingingContent(
                            peerName = peerName,
                            peerFaceURL = peerFaceURL,
                            callType = callType,
                            onAccept = { model.accept() },
                            onReject = { model.reject() }
                        )
                    // callEnded keeps the ended content on screen even if callState changes before
                    // the delayed pop.
                    callState == RtcCallState.ENDED || callEnded ->
                        EndedContent(endReason)
                }
            }

            // ========== 最小化按钮（仅 CALLING 时显示） ==========
            if (callState == RtcCallState.CALLING) {
                // This pops without calling hangup, so the call is not ended here; leaving
                // composition only stops the ringtone through onDispose.
                CallMinimizeButton(
                    onClick = { AppNavigator.pop() },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 16.dp, top = 48.dp)
                )
            }

        }
    }
}
