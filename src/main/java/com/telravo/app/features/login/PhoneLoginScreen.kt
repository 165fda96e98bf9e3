package com.telravo.app.features.login

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.core.captcha.CaptchaVerifyDialog
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.clearFocusOnTap

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.CloseCircle

/**
 * 手机号登录界面
 *
 * 登录模式 [mode] 交由 [PhoneLoginScreenModel] 处理
 */
class PhoneLoginScreen(private val mode: AuthService.LoginMode = AuthService.LoginMode.Normal) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        val screenModel = rememberScreenModel { PhoneLoginScreenModel(mode) }
        val phone by screenModel.phoneNumber.collectAsState()
        val code by screenModel.smsCode.collectAsState()
        val countingDown by screenModel.isCountingDown.collectAsState()
        val countDown by screenModel.countdownSeconds.collectAsState()
        val sending by screenModel.isSendingCode.collectAsState()
        val agreed by screenModel.isAgreementChecked.collectAsState()
        val enabled by screenModel.loginEnabled.collectAsState()
        val isLoggingIn by screenModel.isLoggingIn.collectAsState()
        val inlineError by screenModel.inlineError.collectAsState()
        val captchaTick by screenModel.captchaLaunchTick.collectAsState()


        // 验证码对话框：captchaLaunchTick 变化且大于 0 时弹出
        var showCaptchaDialog by remember { mutableStateOf(false) }
        // Keyed on the tick so that each new value reruns the effect. The initial 0 opens nothing,
        // and a request that leaves the tick unchanged opens nothing either, so each captcha
        // request needs a larger value. Because the flag lives in plain remember, the effect sets
        // it again whenever this content re-enters composition with a positive tick.
        LaunchedEffect(captchaTick) {
            if (captchaTick > 0) showCaptchaDialog = true
        }
        if (showCaptchaDialog) {
            // The dialog is hidden before the result is forwarded, so the model never handles a
            // result while the dialog is still shown.
            CaptchaVerifyDialog(
                onResult = { result ->
                    showCaptchaDialog = false
                    screenModel.onCaptchaResult(result)
                }
            )
        }

        // Logo 上下浮动动画（1.8s 往返无限循环）
        val infiniteTransition = rememberInfiniteTransition(label = "logoFloat")
        // With Reverse mode the value goes from 0 to -12 over 1800 ms and back over another 1800
        // ms, so one full up-and-down cycle takes 3.6 s.
        val floatOffset by infiniteTransition.animateFloat(
            initialValue = 0f,
            targetValue = -12f,
            animationSpec = infiniteRepeatable(
                animation = tween(1800, easing = FastOutSlowInEasing),
                repeatMode = RepeatMode.Reverse
            ),
            label = "floatY"
        )

        MaterialTheme {
            val localFocusManager = LocalFocusManager.current
            // The background is applied before systemBarsPadding, so the colour fills behind the
            // system bars while the content stays inset. The tap-to-clear-focus handler covers the
            // whole screen.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppTheme.Colors.backgroundWhite)
                    .systemBarsPadding()
                    .clearFocusOnTap(localFocusManager)
            ) {
                // 背景光晕（复用 Splash 的 backgroundBrushes）
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val w = size.width
                    val h = size.height
                    // Brushes are drawn in list order, with later ones on top. A radius of max(w,
                    // h) from the centre always covers the whole canvas, because half the diagonal
                    // never exceeds the longer side: for a 400×800 canvas that is about 447
                    // against 800.
                    AppTheme.Splash.backgroundBrushes.forEach { brushProvider ->
                        drawCircle(
                            brush = brushProvider(w, h),
                            radius = maxOf(w, h),
                            center = Offset(w / 2, h / 2)
                        )
                    }
                }

                // The Canvas is declared first in the Box, so it stays behind this column.
                // Vertical scrolling keeps the form reachable on short viewports.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // ========== 返回按钮（图标居左）==========
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, top = 16.dp, end = 24.dp, bottom = 8.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Because clickable comes after size, the touch target is exactly the 24
                        // dp icon.
                        Icon(
                            imageVector = Iconsax.Outline.ArrowLeft2,
                            contentDescription = "返回",
                            modifier = Modifier
                                .size(24.dp)
                                .clickable { navigator.pop() },
                            tint = AppTheme.PhoneLogin.Text.tertiary
                        )
                    }

                    // The enter and exit animations below slide the banner from or to half its own
                    // height above its resting place. Exit runs faster than enter, 150 ms against
                    // 200 ms.
                    Spacer(modifier = Modifier.height(32.dp))

                    // ========== 顶部行内错误提示 ==========
                    AnimatedVisibility(
                        visible = inlineError != null,
                        enter = fadeIn(animationSpec = tween(200)) +
                                slideInVertically(animationSpec = tween(200)) { -it / 2 },
                        exit = fadeOut(animationSpec = tween(150)) +
                                slideOutVertically(animationSpec = tween(150)) { -it / 2 }
                    ) {
                        // inlineError is a delegated state property and cannot be smart-cast, so
                        // it is unwrapped here.
                        inlineError?.let { errorMsg ->
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 24.dp)
                                    .clip(RoundedCornerShape(10.dp))
                                    .background(Color(0xFFFFF3E0))
                                    .padding(horizontal = 16.dp, vertical = 12.dp)
                            ) {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(
                                        text = "⚠️",
                                        fontSize = 14.sp
                                    )
                                    Spacer(modifier = Modifier.width(8.dp))
                                    // weight(1f) lets the message take the remaining width and
                                    // wrap, which keeps the close icon at the end of the row.
                                    Text(
                                        text = errorMsg,
                                        color = Color(0xFFE65100),
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                        modifier = Modifier.weight(1f)
                                    )
                                    // Clearing the error in the model makes visible false, and
                                    // that starts the exit animation.
                                    Icon(
                                        imageVector = Iconsax.Outline.CloseCircle,
                                        contentDescription = "关闭",
                                        modifier = Modifier
                                            .size(18.dp)
                                            .clickable { screenModel.clearInlineError() },
                                        tint = Color(0xFFE65100).copy(alpha = 0.6f)
                                    )
                                }
                            }
                        }
                    }

                    // ========== 品牌 Logo 区域 ==========
                    BrandLogoSection(floatOffset)

                    Spacer(modifier = Modifier.height(40.dp))

                    // ========== 登录表单 ==========
                    LoginFormSection(
                        phone = phone,
                        code = code,
                        isCountingDown = countingDown,
                        countDown = countDown,
                        isSendingCode = sending,
                        onPhoneChange = screenModel::onPhoneNumberChange,
                        onCodeChange = screenModel::onSmsCodeChange,
                        onSendCode = screenModel::sendSmsCode
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // ========== 用户协议 ==========
                    AgreementSection(
                        isAgreed = agreed,
                        onToggle = screenModel::toggleAgreement
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    // ========== 登录按钮 ==========
                    LoginButton(
                        enabled = enabled && !isLoggingIn,
                        isLoading = isLoggingIn,
                        onClick = { screenModel.onLogin() }
                    )

                    Spacer(modifier = Modifier.height(48.dp))

                    // ========== 快捷登录 ==========
                    QuickLoginSection()

                    Spacer(modifier = Modifier.height(40.dp))

                    // ========== 底部指示器 ==========
                    BottomIndicator()
                }
            }
        }
    }
}
