package com.telravo.app.features.login

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow
import cafe.adriel.voyager.navigator.LocalNavigator
import com.telravo.app.AppPlatform
import com.telravo.app.core.captcha.CaptchaVerifyDialog
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.getPlatform
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2

// 密码登录界面
class PasswordLoginScreen(
    private val mode: AuthService.LoginMode = AuthService.LoginMode.Normal,
    private val initialAccount: String = "",
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The model is created once for this screen, so mode and initialAccount are read only when
        // it is first built.
        val screenModel = rememberScreenModel { PasswordLoginScreenModel(mode, initialAccount) }
        val account by screenModel.account.collectAsState()
        val password by screenModel.password.collectAsState()
        val passwordVisible by screenModel.passwordVisible.collectAsState()
        val rememberPassword by screenModel.rememberPassword.collectAsState()
        val loginEnabled by screenModel.loginEnabled.collectAsState()
        val isLoggingIn by screenModel.isLoggingIn.collectAsState()
        val captchaLaunchTick by screenModel.captchaLaunchTick.collectAsState()
        // 验证码弹窗可见性，本地 UI 状态
        var showCaptchaDialog by remember { mutableStateOf(false) }

        // 收到 tick 信号后触发弹窗
        LaunchedEffect(captchaLaunchTick) {
            // A tick of zero or less never opens the dialog. The effect reruns each time the tick
            // changes, so every new value above zero opens the dialog again.
            if (captchaLaunchTick > 0) {
                showCaptchaDialog = true
            }
        }

        // 验证码弹窗，仅在 showCaptchaDialog 为 true 时渲染
        if (showCaptchaDialog) {
            // Hide the dialog before passing the result on, so it is already closed when the
            // screen model handles the result. A later tick can then open it again.
            CaptchaVerifyDialog(
                onFinish = { result ->
                    showCaptchaDialog = false
                    screenModel.onCaptchaResult(result)
                },
            )
        }

        MaterialTheme {
            // Passed to clearFocusOnTap so a tap outside the fields drops focus.
            val focusManager = LocalFocusManager.current
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppTheme.Colors.backgroundWhite)
                    .systemBarsPadding()
                    // 点击空白处收起键盘
                    .clearFocusOnTap(focusManager),
            ) {
                // 背景渐变，使用主题管理的设计 Token
                Canvas(modifier = Modifier.fillMaxSize()) {
                    val width = size.width
                    val height = size.height
                    // Each brush factory gets the current canvas size and is drawn in list order,
                    // so later brushes paint over earlier ones. The radius is the longer side,
                    // which always reaches the corners from the center. For a 400x800 canvas the
                    // radius is 800 and each corner is about 447 away.
                    AppTheme.Splash.backgroundBrushes.forEach { createBrush ->
                        drawCircle(
                            brush = createBrush(width, height),
                            radius = maxOf(width, height),
                            center = Offset(width / 2f, height / 2f),
                        )
                    }
                }

                // Scrolls so the form and button stay reachable when the content is taller than
                // the screen.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // 顶部返回按钮
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(start = 16.dp, top = 16.dp, end = 24.dp, bottom = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Iconsax.Outline.ArrowLeft2,
                            contentDescription = "返回",
                            modifier = Modifier
                                .size(24.dp)
                                .clickable { navigator.pop() },
                            tint = AppTheme.PasswordLogin.Text.secondary,
                        )
                    }

                    BrandHeader()

                    LoginForm(
                        account = account,
                        password = password,
                        passwordVisible = passwordVisible,
                        rememberPassword = rememberPassword,
                        onAccountChange = screenModel::onAccountChange,
                        onPasswordChange = screenModel::onPasswordChange,
                        onPasswordVisibleToggle = screenModel::togglePasswordVisible,
                        onRememberPasswordToggle = screenModel::toggleRememberPassword,
                    )

                    Spacer(modifier = Modifier.height(32.dp))

                    // Stays disabled while a login is running, so repeated taps cannot start a
                    // second one.
                    LoginButton(
                        enabled = loginEnabled && !isLoggingIn,
                        isLoading = isLoggingIn,
                        onClick = { screenModel.onLogin() },
                    )

                    Spacer(modifier = Modifier.height(40.dp))

                    // 安卓端隐藏第三方登录
                    if (getPlatform().platform != AppPlatform.ANDROID) {
                        SocialDivider()
                        QuickLoginRow()
                    }
                }
            }
        }
    }
}
