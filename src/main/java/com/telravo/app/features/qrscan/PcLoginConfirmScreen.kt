package com.telravo.app.features.qrscan

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.AuthApi
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.AppToast

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * PC 端扫码授权确认页
 *
 * 使用 2 个 API：
 * 1. notifyQrScan(token) → 通知 PC → 已扫码
 * 2. loginScan(token)    → PC 端登录 → 已确认并登录
 *
 * 布局：
 * - 顶部导航
 * - 电脑图标
 * - 状态文本（带动画过渡）
 * - 设备信息（归属地 + 计算机名，可选）
 * - 操作按钮区
 * - 安全提示（bottom）
 */

// ── 主页面 ──────────────────────────────────
data class PcLoginConfirmScreen(
    val token: String,
    val city: String = "",
    val computerName: String = "",
) : Screen {

    @Composable
    override fun Content() {
        // This scope is bound to Content's composition. Requests launched from the buttons are
        // cancelled once the screen leaves composition.
        val scope = rememberCoroutineScope()

        // Starts as Notifying so the first frame already shows the loader before notifyQrScan
        // returns.
        var state by remember { mutableStateOf<ConfirmState>(ConfirmState.Notifying) }

        // 页面加载立即 notify
        LaunchedEffect(Unit) {
            state = ConfirmState.Notifying
            // The Unit key runs this once per entry into composition, not on each recomposition.
            val result = AuthApi.notifyQrScan(token)
            if (result.success) {
                state = ConfirmState.Scanned(
                    nickname = result.nickname,
                    portrait = result.portrait,
                )
            } else {
                // The stage is kept with the message so the Error branch below can pick the right
                // retry.
                state = ConfirmState.Error(result.message, ErrorStage.NOTIFY)
            }
        }

        MaterialTheme {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppTheme.Colors.backgroundWhite)
                    .statusBarsPadding(),
                contentAlignment = Alignment.TopStart,
            ) {
                // ── 顶部导航 ──────
                TopBar(onBack = {
                    if (state !is ConfirmState.Success) {
                        // Back is ignored only in Success, so the user can't leave while the
                        // delayed automatic pop is pending. In every other state, including an
                        // in-flight request, back pops at once.
                        AppNavigator.pop()
                    }
                })

                // ── 主内容区 ──────────────────────
                Column(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Leaves room for TopBar, which is drawn in the same Box and overlaps the top
                    // of this full-size Column.
                    Spacer(Modifier.height(56.dp))

                    // ── 电脑图标 ──────────────────
                    PcIconCircle(isSuccess = state is ConfirmState.Success)

                    Spacer(Modifier.height(22.dp))

                    // ── 状态文本（带动画） ────────
                    AnimatedContent(
                        targetState = state,
                        transitionSpec = {
                            fadeIn(tween(300)) togetherWith
                                    fadeOut(tween(200)) using SizeTransform(clip = false)
                        },
                        label = "statusTransition",
                    ) { s ->
                    }

                    // ── 设备信息卡片（可选，归属地/计算机名） ──
                    if (city.isNotEmpty() || computerName.isNotEmpty()) {
                        // The card and its spacer appear only when city or computerName is
                        // non-empty. Both default to an empty string, so they are skipped when
                        // neither is passed.
                        Spacer(Modifier.height(24.dp))
                        DeviceInfoCard(city = city, computerName = computerName)
                    }

                    Spacer(Modifier.height(32.dp))

                    // ── 操作按钮区 ────────────────
                    when (val s = state) {
                        is ConfirmState.Notifying -> {
                            LoadingIndicator()
                            Spacer(Modifier.height(20.dp))
                            CancelButton()
                        }

                        is ConfirmState.Scanned -> {
                            // Moving to Confirming before launching replaces this button with a
                            // loader on the next recomposition, so the same confirm can't be sent
                            // again from this button while loginScan runs.
                            ConfirmLoginButton(onClick = {
                                state = ConfirmState.Confirming
                                scope.launch {
                                    val result = AuthApi.loginScan(token)
                                    if (result.success) {
                                        state = ConfirmState.Success(result.message)
                                        // Holds the Success state on screen for 800 ms before the
                                        // toast and the automatic pop. During this time the back
                                        // action is ignored and no buttons are shown.
                                        delay(800)
                                        // The toast shows the same message already held by
                                        // Success, after the delay.
                                        AppToast.show(result.message)
                                        AppNavigator.pop()
                                    } else {
                                        state = ConfirmState.Error(
                                            result.message,
                                            ErrorStage.CONFIRM
                                        )
                                    }
                                }
                            })
                            Spacer(Modifier.height(20.dp))
                            CancelButton()
                        }

                        is ConfirmState.Confirming -> {
                            LoadingIndicator()
                            Spacer(Modifier.height(20.dp))
                            CancelButton()
                        }

                        is ConfirmState.Success -> {
                            // 成功态不显示按钮，等待 800ms 延迟返回
                        }

                        is ConfirmState.Error -> {
                            // Which call is retried depends on the failed stage. NOTIFY repeats
                            // notifyQrScan and returns to Scanned on success; CONFIRM repeats
                            // loginScan. Both reuse the same token.
                            val stage = state.let { (it as ConfirmState.Error).stage }
                            if (stage == ErrorStage.NOTIFY) {
                                RetryButton(text = "重新连接", onClick = {
                                    state = ConfirmState.Notifying
                                    scope.launch {
                                        val result = AuthApi.notifyQrScan(token)
                                        if (result.success) {
                                            state = ConfirmState.Scanned(
                                                nickname = result.nickname,
                                                portrait = result.portrait,
                                            )
                                        } else {
                                            state = ConfirmState.Error(
                                                result.message,
                                                ErrorStage.NOTIFY
                                            )
                                        }
                                    }
                                })
                            } else {
                                RetryButton(text = "重新确认", onClick = {
                                    state = ConfirmState.Confirming
                                    scope.launch {
                                        val result = AuthApi.loginScan(token)
                                        if (result.success) {
                                            state = ConfirmState.Success(result.message)
                                            delay(800)
                                            AppToast.show(result.message)
                                            AppNavigator.pop()
                                        } else {
                                            state = ConfirmState.Error(
                                                result.message,
                                                ErrorStage.CONFIRM
                                            )
                                        }
                                    }
                                })
                            }
                            Spacer(Modifier.height(20.dp))
                            CancelButton()
                        }
                    }

                    // Takes all leftover height, which pushes SafetyHint to the bottom of the
                    // Column.
                    Spacer(Modifier.weight(1f))

                    // ── 安全提示 ──────────────────
                    SafetyHint()
                }
            }
        }
    }
}
