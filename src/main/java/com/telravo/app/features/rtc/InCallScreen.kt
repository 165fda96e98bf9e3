package com.telravo.app.features.rtc

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.model.CallType
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator

import kotlinx.coroutines.delay

/**
 * 通话中页面
 *
 * - audio：显示对方头像 + 姓名 + 通话状态/时长
 * - video：显示视频画面（大小窗可互换），接通后顶部显示时长
 * - 底部控制条：静音 / 扬声器 / 摄像头开关 / 摄像头翻转 / 挂断
 * - 通话结束后 1.2 秒重置通话并返回
 */
data class InCallScreen(
    /** 是否群聊通话 */
    val isGroupRoom: Boolean = false
) : Screen {

    @Composable
    override fun Content() {
        val navigator   = LocalNavigator.currentOrThrow
        // Remembered without keys, so the model lives only as long as this composition. Leaving
        // and reopening the screen creates a new instance.
        val screenModel = remember { CallScreenModel() }

        val callState    by screenModel.callState.collectAsState()
        val callType     by screenModel.callType.collectAsState()
        val peerName     by screenModel.peerName.collectAsState()
        val peerFaceURL  by screenModel.peerFaceURL.collectAsState()
        val endReason    by screenModel.endReason.collectAsState()
        val duration     by screenModel.durationSeconds.collectAsState()
        val isMuted      by screenModel.isMuted.collectAsState()
        val isSpeakerOn  by screenModel.isSpeakerOn.collectAsState()
        val isCameraOn   by screenModel.isCameraOn.collectAsState()

        var callEnded by remember { mutableStateOf(false) }

        // 首次检测到通话结束时标记并记录日志
        if (callState == RtcCallState.ENDED && !callEnded) {
            // Set during composition so this branch runs once per screen instance. Later
            // recompositions see callEnded already true, so the log is not repeated and the effect
            // below is keyed on a single false-to-true change.
            callEnded = true
            if (AppConfig.App.debug) {
                println("\uD83D\uDFE2 [InCallScreen] 通话结束: $endReason")
            }
        }
        // 通话结束 1.2 秒后重置通话并返回
        LaunchedEffect(callEnded) {
            // The effect also runs on first composition with callEnded false. This guard makes
            // that run a no-op.
            if (callEnded) {
                // The ended state stays visible for 1.2 seconds (1_200 ms) before leaving. If the
                // screen leaves composition during this wait, for example through the minimize
                // button, the effect is cancelled and neither reset nor pop runs.
                delay(1_200)
                // Reset comes before pop, so the call manager is cleared while this screen is
                // still composed. After pop, the cancelled effect would not reach this line.
                RtcCallManager.reset()
                AppNavigator.pop()
            }
        }

        val isVideo      = callType == CallType.VIDEO
        val isConnected  = callState == RtcCallState.CONNECTED

        // video 通话：大窗口与小窗口是否互换
        var swapped by remember { mutableStateOf(false) }

        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0A0A0A))
        ) {
            // ── 背景 / 视频画面 ───────────────────────────
            if (isVideo) {
                // 视频画面（可点击互换大小窗）
                VideoSwapStage(
                    swapped = swapped,
                    isConnected = isConnected,
                    isCameraOn = isCameraOn,
                    peerFaceURL = peerFaceURL,
                    peerName = peerName,
                    containerWidthPx = constraints.maxWidth.toFloat(),
                    containerHeightPx = constraints.maxHeight.toFloat(),
                    onSwap = { swapped = !swapped }
                )

                // 顶部时长（接通后）
                if (isConnected) {
                    // The chip appears only while connected. Before that, the duration is not
                    // shown on the video layout.
                    CallDurationChip(
                        text = formatDuration(duration),
                        modifier = Modifier.align(Alignment.TopCenter).padding(top = 52.dp)
                    )
                }
            } else {
                // 语音：深色渐变背景
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                listOf(
                                    Color(0xFF0F1123),
                                    Color(0xFF1A1B2F),
                                    Color(0xFF0A0A14)
                                )
                            )
                        )
                )
            }

            // ── 主体内容（语音 / 连接中 / 视频本地占位） ─────
            Column(
                modifier = Modifier.fillMaxSize(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.SpaceBetween
            ) {
                // Branch order matters. The camera-on case must be tested before the plain
                // connected case, or the "camera off" prompt would be drawn over live video.
                if (isVideo && isConnected && isCameraOn) {
                    // 视频画面已铺满，仅占位
                    Spacer(Modifier.height(1.dp))
                } else if (isVideo && isConnected) {
                    // 视频已接通但摄像头关闭，居中提示
                    Spacer(Modifier.height(72.dp))
                    Text(
                        text = "你已关闭摄像头",
                        color = Color.White.copy(alpha = 0.45f),
                        fontSize = 14.sp,
                        letterSpacing = 0.5.sp,
                        fontWeight = FontWeight.Light
                    )
                    Spacer(Modifier.height(20.dp))
                } else {
                    // 语音 / 连接中：显示对方头像 + 姓名
                    Spacer(Modifier.height(72.dp))

                    // 对方头像（大）
                    PeerAvatar(
                        faceURL = peerFaceURL,
                        size = 80.dp,
                        background = Color.White.copy(alpha = 0.12f)
                    )

                    Spacer(Modifier.height(20.dp))

                    // 姓名
                    Text(
                        text = peerName.ifBlank { "对方" },
                        color = Color.White,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.3.sp
                    )

                    Spacer(Modifier.height(6.dp))

                    // 通话状态 / 时长
                    AnimatedContent(
                        targetState = isConnected,
                        transitionSpec = { fadeIn() togetherWith fadeOut() }
                    ) { connected ->
                        Text(
                            text = if (connected) formatDuration(duration) else "连接中…",
                            color = Color.White.copy(alpha = if (connected) 0.4f else 0.3f),
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Light,
                            letterSpacing = 0.8.sp
                        )
                    }
                }

                // The weighted spacer takes all remaining height, which keeps the control bar
                // pinned to the bottom whichever branch is shown above.
                Spacer(Modifier.weight(1f))

                // ── 底部控制条 ─────────────────────────────
                ControlsBar(
                    isVideo        = isVideo,
                    isMuted        = isMuted,
                    isSpeakerOn    = isSpeakerOn,
                    isCameraOn     = isCameraOn,
                    onMuteClick    = { screenModel.toggleMute() },
                    onSpeakerClick = { screenModel.toggleSpeaker() },
                    onCameraClick  = { screenModel.toggleCamera() },
                    onFlipClick    = { screenModel.switchCamera() },
                    onHangupClick  = { screenModel.hangup() }
                )

                Spacer(Modifier.height(52.dp))
            }

            // ── 最小化：返回上一页 ─────────────
            CallMinimizeButton(
                onClick = { AppNavigator.pop() },
                modifier = Modifier
                    .align(Alignment.TopStart)
                    .padding(start = 16.dp, top = 48.dp)
            )
        }
    }
}
