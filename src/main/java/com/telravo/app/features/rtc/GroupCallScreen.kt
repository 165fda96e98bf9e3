/*
 * Shows a full-screen page for a group call that is ringing, dialing or has just ended, and passes
 * control to the in-call page once the call connects. It collects StateFlows from a remembered
 * GroupCallScreenModel, plus the invite timestamp from GroupCallManager. Each observed value
 * drives its own effect: navigation on connect, a timed auto-reject while ringing, a delayed reset
 * and pop after the call ends, and starting or stopping the ringtone. The layout puts a blurred
 * background (group avatar, or a gradient if there is none, under a dark scrim) behind content
 * chosen by call state. Button actions go through the model, while the timeout and teardown call
 * GroupCallManager directly.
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
import com.telravo.app.core.network.currentTimeMillis
import dev.chrisbanes.haze.HazeState
import dev.chrisbanes.haze.hazeEffect
import dev.chrisbanes.haze.hazeSource
import dev.chrisbanes.haze.blur.BlurVisualEffect
import dev.chrisbanes.haze.blur.HazeColorEffect
import kotlinx.coroutines.delay

/**
 * 群聊通话全屏页
 *
 * 展示群聊音视频通话的全屏界面，包含：
 * - 群聊信息（群名称、头像）
 * - 通话状态（呼叫中/响铃中/已结束）
 * - 操作按钮（接听/拒绝/挂断）
 *
 * @param isIncoming 是否为来电
 */
data class GroupCallScreen(
    val isIncoming: Boolean = false,
) : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws if no Voyager navigator is provided above this screen, so this
        // page must be shown inside a Navigator.
        val navigator = LocalNavigator.currentOrThrow
        // The model is remembered without keys, so it is built once each time this screen enters
        // composition and is not shared with other screens.
        val model = remember { GroupCallScreenModel() }
        // This same HazeState must be passed to both hazeSource and hazeEffect below; the blurred
        // layer samples only what the source layer draws.
        val hazeState = remember { HazeState() }

        val callState by model.callState.collectAsState()
        val callType by model.callType.collectAsState()
        val groupName by model.groupName.collectAsState()
        val groupFaceURL by model.groupFaceURL.collectAsState()
        val inviterName by model.inviterName.collectAsState()
        val inviterFaceURL by model.inviterFaceURL.collectAsState()
        val inviteeCount by model.inviteeCount.collectAsState()
        val endReason by model.endReason.collectAsState()
        // The invite timestamp is read from GroupCallManager rather than the model, and it is one
        // of the keys of the timeout effect below.
        val inviteTimestampMs by GroupCallManager.inviteTimestampMs.collectAsState()

        // 页面进入时清除焦点并隐藏键盘
        val focusManager = LocalFocusManager.current
        val keyboardController = LocalSoftwareKeyboardController.current
        LaunchedEffect(Unit) {
            focusManager.clearFocus()
            keyboardController?.hide()
        }

        // 通话连接成功（CONNECTED/CONNECTING）时自动跳转到群聊通话中页面
        LaunchedEffect(callState) {
            // Both CONNECTED and CONNECTING count as answered; because replace is used instead of
            // push, back navigation from the in-call page does not return to this page.
            if (callState == RtcCallState.CONNECTED || callState == RtcCallState.CONNECTING) {
                if (AppConfig.App.debug) println("\uD83D\uDFE2 [GroupCallScreen] 群聊通话接通，跳转 GroupInCallScreen")
                // 使用 replace 替换当前页
                navigator.replace(GroupInCallScreen())
            }
        }

        // 超时自动拒绝：1分钟后仍未接听，自动执行拒绝操作
        // 使用 inviteTimestampMs（邀请到达时的时间）计算剩余超时
        LaunchedEffect(callState, inviteTimestampMs) {
            // Remaining time counts from when the invite arrived, not from when this effect
            // started, so re-entering the page never restarts a full minute. Example: invite 20 s
            // ago gives a 40 s wait. A zero timestamp means no timer, and an invite older than 60
            // s is rejected at once.
            if (callState == RtcCallState.RINGING && inviteTimestampMs > 0) {
                val elapsed = currentTimeMillis() - inviteTimestampMs
                val remaining = GroupCallManager.INVITE_TIMEOUT_MS - elapsed
                // If callState or inviteTimestampMs changes while this delay is pending, Compose
                // cancels the coroutine, so the reject below runs only when both keys stay
                // unchanged for the whole wait.
                if (remaining > 0) delay(remaining)
                // 再次检查当前状态是否仍为响铃（防止延迟期间已被接听/拒绝）
                if (GroupCallManager.state.value == RtcCallState.RINGING) {
                    if (AppConfig.App.debug) println("\uD83D\uDFE2 [GroupCallScreen] 群聊邀请超时，自动拒绝")
                    // GroupCallManager.reject is called here rather than model.reject, the method
                    // the reject button uses.
                    GroupCallManager.reject()
                }
            }
        }

        // 通话结束后延迟关闭页面
        var callEnded by remember { mutableStateOf(false) }
        // This state is set during composition and latched: callEnded never returns to false, so
        // the debug log prints once and the close effect is not cancelled if callState later
        // changes.
        if (callState == RtcCallState.ENDED && !callEnded) {
            callEnded = true
            if (AppConfig.App.debug) println("\uD83D\uDFE2 [GroupCallScreen] 群聊通话结束: $endReason")
        }
        LaunchedEffect(callEnded) {
            if (callEnded) {
                delay(1500) // 显示1.5秒结束状态
                // The manager is reset before the page is popped, so its state is cleared by the
                // time the page leaves the stack.
                GroupCallManager.reset()
                AppNavigator.pop()
            }
        }

        // 铃声管理：呼叫中/响铃时播放，其他状态停止
        DisposableEffect(callState) {
            // The effect is keyed on callState, so onDispose also runs on every state change
            // before the new body runs. Example: CALLING to RINGING stops the ringtone and then
            // starts it again. Any state other than these two only stops it.
            when (callState) {
                RtcCallState.CALLING, RtcCallState.RINGING -> {
                    if (AppConfig.App.debug) println("\uD83D\uDD35 [GroupCallScreen] 开始播放铃声 callState=$callState")
                    RtcRingtone.start()
                }
                else -> {
                    if (AppConfig.App.debug) println("\uD83D\uDD35 [GroupCallScreen] 停止铃声 callState=$callState")
                    RtcRingtone.stop()
                }
            }
            onDispose {
                if (AppConfig.App.debug) println("\uD83D\uDD35 [GroupCallScreen] GroupCallScreen 销毁，停止铃声")
                RtcRingtone.stop()
            }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0F0F0F))
        ) {
            // 毛玻璃背景层
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .hazeSource(hazeState)
            ) {
                // An empty avatar URL falls back to the gradient, so the blurred background is
                // never left blank.
                if (!groupFaceURL.isEmpty()) {
                    AsyncImage(
                        model = groupFaceURL,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop
                    )
                } else {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(
                                Brush.verticalGradient(
                                    colors = listOf(
                                        Color(0xFF1A1040),
                                        Color(0xFF16213E),
                                        Color(0xFF0A1628)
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

            // 主内容（带垂直居中）
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .hazeEffect(state = hazeState) {
                        // 复用已有的模糊效果，没有则新建
                        val effect = visualEffect as? BlurVisualEffect ?: BlurVisualEffect()
                        // The existing blur effect is reused when there is one; otherwise a new
                        // one is created and assigned, so later changes apply to the installed
                        // instance.
                        visualEffect = effect
                        effect.blurRadius = 15.dp
                        effect.noiseFactor = 0.08f
                        effect.colorEffects = listOf(
                            HazeColorEffect.TintColor(
                                Color.Black.copy(alpha = 0.35f),
                                HazeColorEffect.DefaultBlendMode
                            )
                        )
                    },
                contentAlignment = Alignment.Center
            ) {
                // CONNECTED, CONNECTING and any other state draw nothing here, because the connect
                // effect replaces this page.
                when (callState) {
                    RtcCallState.RINGING -> GroupRingingContent(
                        groupName = groupName,
                        groupFaceURL = groupFaceURL,
                        inviterName = inviterName,
                        inviterFaceURL = inviterFaceURL,
                        callType = callType,
                        onAccept = { model.accept() },
                        onReject = { model.reject() }
                    )
                    RtcCallState.CALLING -> GroupCallingContent(
                        groupName = groupName,
                        groupFaceURL = groupFaceURL,
                        callType = callType,
                        inviteeCount = inviteeCount,
                        onHangup = { model.hangup() }
                    )
                    // The end reason stays on screen for the 1.5 s before the delayed pop.
                    RtcCallState.ENDED -> GroupEndedContent(reason = endReason)
                    else -> {}
                }
            }

            // 呼出音视频时：左上角最小化按钮（仅返回不取消呼叫）
            if (callState == RtcCallState.CALLING) {
                // This button only pops the page and leaves the outgoing call running; it appears
                // only while callState is CALLING.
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
