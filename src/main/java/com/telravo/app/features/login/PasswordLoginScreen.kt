/*
 * Builds the password-login screen as a Voyager Screen whose form state and login action live in
 * PasswordLoginScreenModel. Content collects the model's StateFlows, renders them through
 * stateless helper composables, and passes user input back through method references. When the
 * model raises a captcha tick, a local flag shows CaptchaVerifyDialog, and the dialog's result
 * goes back to the model. On platforms other than Android, a social row runs WeChat, Douyin or
 * Apple sign-in, each inside its own LaunchedEffect. Each successful result is handed to
 * PostLoginRouter.
 */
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.painterResource
import com.telravo.app.api.AppConfigApi
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.thirdparty.AppleLoginManager
import com.telravo.app.core.thirdparty.AppleLoginResult
import com.telravo.app.core.thirdparty.appleLogoIcon
import com.telravo.app.core.thirdparty.DouyinLoginConfig
import com.telravo.app.core.thirdparty.DouyinLoginManager
import com.telravo.app.core.thirdparty.DouyinLoginResult
import com.telravo.app.core.thirdparty.douyinBrandIcon
import com.telravo.app.core.thirdparty.weChatBrandIcon
import com.telravo.app.core.thirdparty.WeChatLoginConfig
import com.telravo.app.core.thirdparty.WeChatLoginManager
import com.telravo.app.core.thirdparty.WeChatLoginResult
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.outline.eye
import io.github.rabehx.iconsax.outline.eyeSlash
import io.github.rabehx.iconsax.outline.lock
import io.github.rabehx.iconsax.outline.user

// 密码登录界面
class PasswordLoginScreen(
    private val mode: AuthService.LoginMode = AuthService.LoginMode.Normal,
    private val initialAccount: String = "",
) : Screen {

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // The factory lambda runs only when the model is first created for this screen, so mode
        // and initialAccount seed it once and later recompositions reuse the same model.
        val screenModel = rememberScreenModel { PasswordLoginScreenModel(mode, initialAccount) }
        // Each collectAsState recomposes this screen whenever the model emits, so these values
        // always mirror the model and are never edited here directly.
        val account by screenModel.account.collectAsState()
        val password by screenModel.password.collectAsState()
        val passwordVisible by screenModel.passwordVisible.collectAsState()
        val rememberPassword by screenModel.rememberPassword.collectAsState()
        val loginEnabled by screenModel.loginEnabled.collectAsState()
        val isLoggingIn by screenModel.isLoggingIn.collectAsState()
        // A counter rather than a boolean, so the model can ask for the dialog again after it has
        // been shown and dismissed.
        val captchaLaunchTick by screenModel.captchaLaunchTick.collectAsState()
        // 验证码弹窗可见性，本地 UI 状态
        var showCaptchaDialog by remember { mutableStateOf(false) }

        // 收到 tick 信号后触发弹窗
        LaunchedEffect(captchaLaunchTick) {
            // The effect is keyed on the tick, so each new value (for example 0 to 1, then 1 to 2)
            // shows the dialog again. The starting value 0 never opens it, and re-emitting the
            // same value does not relaunch the effect.
            if (captchaLaunchTick > 0) {
                showCaptchaDialog = true
            }
        }

        // 验证码弹窗，仅在 showCaptchaDialog 为 true 时渲染
        if (showCaptchaDialog) {
            // The dialog is composed before the themed Box, so it sits outside the MaterialTheme
            // block below.
            CaptchaVerifyDialog(
                onResult = { result ->
                    showCaptchaDialog = false
                    screenModel.onCaptchaResult(result)
                },
            )
        }

        MaterialTheme {
            val focusManager = LocalFocusManager.current
            // Tapping any empty area of this Box clears focus through the focus manager, which
            // closes the soft keyboard.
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
                    // Each theme entry is a factory taking the canvas size. Its circle has a
                    // radius of max(width, height) and is centred on the canvas, so on a 400×800
                    // canvas the radius is 800 at (200, 400), which covers every corner.
                    AppTheme.Splash.backgroundBrushes.forEach { createBrush ->
                        drawCircle(
                            brush = createBrush(width, height),
                            radius = maxOf(width, height),
                            center = Offset(width / 2f, height / 2f),
                        )
                    }
                }

                // The scroll keeps the lower controls reachable when the window is short or the
                // keyboard takes space.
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
                        // Back uses the local Voyager navigator, so it returns to whichever screen
                        // pushed this one.
                        Icon(
                            imageVector = Iconsax.Outline.ArrowLeft2,
                            contentDescription = "返回",
                            modifier = Modifier
                                .size(24.dp)
                                .clickable { navigator.pop() },
                            tint = AppTheme.PasswordLogin.Text.secondary,
                        )
                    }

                    // BrandHeader emits its own top and bottom spacers directly into this Column.
                    BrandHeader()

                    // The form holds no state of its own. Each change goes to the model, which
                    // emits the new value that flows back in through the collected states above.
                    LoginForm(
                        account = account,
                        password = password,
                        passwordVisible = passwordVisible,
                        rememberPassword = rememberPassword,
                        onAccountChange = screenModel::onAccountChange,
                        onPasswordChange = screenModel::onPasswordChange,
                        onTogglePasswordVisible = screenModel::togglePasswordVisible,
                        onToggleRemember = screenModel::toggleRememberPassword,
                    )

                    Spacer(modifier = Modifier.height(32.dp))

                    // The button is also disabled while a login is running, so repeated taps
                    // cannot start a second request before isLoggingIn clears.
                    LoginButton(
                        enabled = loginEnabled && !isLoggingIn,
                        isLoading = isLoggingIn,
                        onClick = { screenModel.onLogin() },
                    )

                    Spacer(modifier = Modifier.height(40.dp))

                    // 安卓端隐藏第三方登录
                    if (getPlatform().platform != AppPlatform.ANDROID) {
                        // The divider and social row are composed only when the platform is not
                        // ANDROID, so on Android none of the third-party login managers below is
                        // created.
                        SocialDivider()
                        QuickLoginRow()
                    }
                }
            }
        }
    }
}

/**
 * This path prefix is joined with the file name to form the logo's resource path.
 */
private const val RES_PREFIX_PSW = "composeResources/paopao.composeapp.generated.resources/drawable"

/**
 * The DrawableResource is built by hand with a single ResourceItem that has no qualifiers.
 * Building it this way needs the InternalResourceApi opt-in.
 */
@OptIn(InternalResourceApi::class)
private val AppLogoPsw: DrawableResource = DrawableResource(
    "drawable:ic_app_logo",
    setOf(ResourceItem(emptySet(), "${RES_PREFIX_PSW}/ic_app_logo.png", -1, -1)),
)

/**
 * 品牌头部区域组件。
 *
 * 展示 App Logo、欢迎语和副标题。
 */
@Composable
fun BrandHeader() {
    // These spacers are not wrapped, so they stack vertically only because the caller places
    // BrandHeader inside a Column.
    Spacer(modifier = Modifier.height(48.dp))

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // App图标
        Image(
            painter = painterResource(AppLogoPsw),
            contentDescription = "品牌图标",
            modifier = Modifier.size(80.dp),
            contentScale = ContentScale.Fit,
        )

        Spacer(modifier = Modifier.height(24.dp))

        Text(
            text = "欢迎回来",
            color = AppTheme.PasswordLogin.Text.primary,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold,
        )

        Spacer(modifier = Modifier.height(4.dp))

        Text(
            text = "登录荟音，发现更多有趣的人",
            color = AppTheme.PasswordLogin.Text.secondary,
            fontSize = 14.sp,
        )
    }

    Spacer(modifier = Modifier.height(32.dp))
}

/**
 * 登录表单组件。
 *
 * 包含账号输入框、密码输入框、记住密码和忘记密码。
 *
 * @param account           当前账号值
 * @param password          当前密码值
 * @param passwordVisible   密码是否可见
 * @param rememberPassword  是否记住密码
 * @param onAccountChange   账号变更回调
 * @param onPasswordChange  密码变更回调
 * @param onTogglePasswordVisible 切换密码可见性
 * @param onToggleRemember  切换记住密码
 */
@Composable
fun LoginForm(
    account: String,
    password: String,
    passwordVisible: Boolean,
    rememberPassword: Boolean,
    onAccountChange: (String) -> Unit,
    onPasswordChange: (String) -> Unit,
    onTogglePasswordVisible: () -> Unit,
    onToggleRemember: () -> Unit,
) {
    // spacedBy puts 20dp between the account field, the password field and the remember row, with
    // none above the first or below the last.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        AccountInputField(account, onAccountChange)
        PasswordInputField(password, onPasswordChange, passwordVisible, onTogglePasswordVisible)
        RememberAndForgotRow(rememberPassword, onToggleRemember)
    }
}

/** 账号输入框：Outlined 样式，User 图标前缀。 */
@Composable
private fun AccountInputField(
    value: String,
    onValueChange: (String) -> Unit,
) {
    // Focus is tracked per field here. It drives both the border colour and the icon tint, and the
    // screen model never sees it.
    var isFocused by remember { mutableStateOf(false) }
    val borderColor = if (isFocused) AppTheme.PasswordLogin.InputField.focusBorder else AppTheme.PasswordLogin.InputField.border
    val iconColor = if (isFocused) AppTheme.PasswordLogin.InputField.iconFocusTint else AppTheme.PasswordLogin.InputField.iconTint

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = "账号",
            color = AppTheme.PasswordLogin.Text.secondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 4.dp),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .border(1.dp, borderColor, RoundedCornerShape(16.dp))
                .background(AppTheme.PasswordLogin.InputField.background, RoundedCornerShape(16.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Iconsax.Outline.user,
                contentDescription = "账号",
                tint = iconColor,
                modifier = Modifier.padding(start = 16.dp, end = 4.dp).size(20.dp),
            )

            // All TextField container and indicator colours are transparent, so the surrounding
            // Row's 16dp rounded border and background act as the field's outline. weight(1f)
            // gives the text everything left of the icon, and onFocusChanged updates the local
            // focus flag.
            TextField(
                value = value,
                onValueChange = onValueChange,
                placeholder = { Text("手机号 / 用户名", color = AppTheme.PasswordLogin.InputField.placeholder, fontSize = 15.sp) },
                textStyle = TextStyle(color = AppTheme.PasswordLogin.Text.primary, fontSize = 15.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    cursorColor = AppTheme.PasswordLogin.InputField.focusBorder,
                ),
                modifier = Modifier.weight(1f).onFocusChanged { isFocused = it.isFocused }.registerImeTapRegion(),
            )
        }
    }
}

/** 密码输入框：Outlined 样式，Lock 图标前缀，可切换可见性。 */
@Composable
private fun PasswordInputField(
    value: String,
    onValueChange: (String) -> Unit,
    passwordVisible: Boolean,
    onToggleVisibility: () -> Unit,
) {
    // Same local focus handling as the account field, kept separate so each field highlights on
    // its own.
    var isFocused by remember { mutableStateOf(false) }
    val borderColor = if (isFocused) AppTheme.PasswordLogin.InputField.focusBorder else AppTheme.PasswordLogin.InputField.border
    val iconColor = if (isFocused) AppTheme.PasswordLogin.InputField.iconFocusTint else AppTheme.PasswordLogin.InputField.iconTint

    Column(
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(
            text = "密码",
            color = AppTheme.PasswordLogin.Text.secondary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.padding(start = 4.dp),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp)
                .border(1.dp, borderColor, RoundedCornerShape(16.dp))
                .background(AppTheme.PasswordLogin.InputField.background, RoundedCornerShape(16.dp)),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Iconsax.Outline.lock,
                contentDescription = "密码",
                tint = iconColor,
                modifier = Modifier.padding(start = 16.dp, end = 4.dp).size(20.dp),
            )

            // The mask only changes how the text is drawn; onValueChange still receives and passes
            // on the real characters.
            TextField(
                value = value,
                onValueChange = onValueChange,
                placeholder = { Text("请输入密码", color = AppTheme.PasswordLogin.InputField.placeholder, fontSize = 15.sp) },
                textStyle = TextStyle(color = AppTheme.PasswordLogin.Text.primary, fontSize = 15.sp),
                visualTransformation = if (passwordVisible) VisualTransformation.None else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                singleLine = true,
                colors = TextFieldDefaults.colors(
                    focusedContainerColor = Color.Transparent,
                    unfocusedContainerColor = Color.Transparent,
                    focusedIndicatorColor = Color.Transparent,
                    unfocusedIndicatorColor = Color.Transparent,
                    cursorColor = AppTheme.PasswordLogin.InputField.focusBorder,
                ),
                modifier = Modifier.weight(1f).onFocusChanged { isFocused = it.isFocused }.registerImeTapRegion(),
            )

            // The icon shows the action a tap will take, so while the password is visible it shows
            // the slashed eye.
            val toggleIcon = if (passwordVisible) Iconsax.Outline.eyeSlash else Iconsax.Outline.eye
            val toggleDescription = if (passwordVisible) "隐藏密码" else "显示密码"
            Icon(
                imageVector = toggleIcon,
                contentDescription = toggleDescription,
                tint = AppTheme.PasswordLogin.passwordToggleTint,
                modifier = Modifier
                    .padding(end = 16.dp)
                    .size(20.dp)
                    .clickable { onToggleVisibility() },
            )
        }
    }
}

/** 记住密码与忘记密码行。 */
@Composable
private fun RememberAndForgotRow(
    isChecked: Boolean,
    onToggle: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Label and box share one clickable with indication set to null, so a tap anywhere on
        // "记住密码" toggles the option without a ripple.
        Row(
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onToggle,
            ),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When checked, the border and the fill use the same colour, so the box reads as
            // solid. When unchecked, only the border colour is drawn, on a transparent fill.
            Box(
                modifier = Modifier
                    .size(20.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .border(2.dp, if (isChecked) AppTheme.PasswordLogin.rememberCheckChecked else AppTheme.PasswordLogin.rememberCheckBorder, RoundedCornerShape(6.dp))
                    .background(if (isChecked) AppTheme.PasswordLogin.rememberCheckChecked else Color.Transparent, RoundedCornerShape(6.dp)),
                contentAlignment = Alignment.Center,
            ) {
                if (isChecked) {
                    Canvas(modifier = Modifier.size(20.dp)) {
                        val w = size.width
                        val h = size.height
                        // Check 路径：左短脚 → 底部折点 → 右长脚
                        val p = Path().apply {
                            // The points are fractions of the canvas, so the tick scales with the
                            // box. At 20px square it runs (5.6, 10.4) → (8.6, 13.6) → (15, 7).
                            moveTo(w * 0.28f, h * 0.52f)
                            lineTo(w * 0.43f, h * 0.68f)
                            lineTo(w * 0.75f, h * 0.35f)
                        }
                        // Round caps and joins keep the 2.5dp stroke ends smooth at this small
                        // size.
                        drawPath(
                            p, Color.White,
                            style = Stroke(
                                width = 2.5.dp.toPx(),
                                cap = StrokeCap.Round,
                                join = StrokeJoin.Round,
                            ),
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.width(8.dp))
            Text("记住密码", color = AppTheme.PasswordLogin.Text.secondary, fontSize = 14.sp)
        }

        Text(
            text = "忘记密码？",
            color = AppTheme.PasswordLogin.Text.link,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
            modifier = Modifier.clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = { AppNavigator.push(RegisterScreen(RegisterPageMode.ForgotPassword)) },
            ),
        )
    }
}

/**
 * 登录按钮组件。
 *
 * 根据表单填写状态切换禁用/激活样式。
 *
 * @param enabled 按钮是否可点击
 * @param onClick 点击回调
 */
@Composable
fun LoginButton(
    enabled: Boolean,
    isLoading: Boolean = false,
    onClick: () -> Unit,
) {
    // Modifier order matters here. The shadow is applied before clip so it is drawn outside the
    // rounded shape, and clip comes before background and clickable so both the fill and the touch
    // ripple follow the 16dp corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp)
            .height(56.dp)
            // 按钮阴影（仅激活态时展示）
            .then(
                if (enabled) {
                    // The shadow is added only when the button is enabled; the disabled branch
                    // adds an empty Modifier, which leaves the chain unchanged.
                    Modifier.shadow(
                        elevation = 12.dp,
                        shape = RoundedCornerShape(16.dp),
                        ambientColor = AppTheme.PasswordLogin.Button.shadowColor,
                        spotColor = AppTheme.PasswordLogin.Button.shadowColor,
                    )
                } else {
                    Modifier
                }
            )
            .clip(RoundedCornerShape(16.dp))
            .background(
                if (enabled) {
                    AppTheme.PasswordLogin.brandLinearGradient
                } else {
                    // Both stops share one colour, so this is a flat fill, and it keeps both
                    // branches the same Brush type that background expects.
                    Brush.linearGradient(
                        listOf(
                            Color(0xFFE5E7EB),
                            Color(0xFFE5E7EB)
                        )
                    )
                }
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // While loading, the spinner replaces the label. The caller passes enabled as false at
        // that time, so the spinner is drawn on the disabled background.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.5.dp,
            )
        } else {
            // When disabled, the label uses a fixed grey instead of the theme's active text
            // colour.
            Text(
                text = "立即登录",
                color = if (enabled) AppTheme.PasswordLogin.Button.activeText else Color(0xFF9CA3AF),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * 社交登录分割线组件。
 *
 * 居中显示"或者使用社交账号"文字。
 */
@Composable
fun SocialDivider() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The two 1dp lines share weight 1f, so they split the width left after the padded label
        // equally and keep the text centred.
        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(AppTheme.PasswordLogin.dividerColor),
        )

        Text(
            text = "或者使用社交账号",
            modifier = Modifier.padding(horizontal = 16.dp),
            color = AppTheme.PasswordLogin.dividerText,
            fontSize = 12.sp,
            letterSpacing = 2.sp,
        )

        Box(
            modifier = Modifier
                .weight(1f)
                .height(1.dp)
                .background(AppTheme.PasswordLogin.dividerColor),
        )
    }
}

/**
 * 社交快捷登录按钮行。
 *
 * 微信、抖音、Apple 三大登录按钮行，按可用性显示。
 */
@Composable
fun QuickLoginRow() {
    // ===== 社交登录初始化 =====
    val weChatManager = remember { WeChatLoginManager(WeChatLoginConfig("YOUR_WECHAT_APP_ID", "https://app-link.example/app/")) }
    // Each provider follows the same pattern: a tap sets its trigger to true, and the
    // LaunchedEffect keyed on that flag runs the login once. Extra taps while it is already true
    // do not change the key, so they cannot start a second login.
    var triggerWeChatLogin by remember { mutableStateOf(false) }

    LaunchedEffect(triggerWeChatLogin) {
        // The effect also runs on first composition and after each reset to false. This early
        // return makes both cases do nothing.
        if (!triggerWeChatLogin) return@LaunchedEffect
        // login() runs inside the effect's coroutine. It is cancelled if this row leaves
        // composition before it returns.
        val result = weChatManager.login()
        when (result) {
            is WeChatLoginResult.Success -> PostLoginRouter.handleThirdPartyResult(AuthService.loginByWechat(result.authCode))
            is WeChatLoginResult.Cancelled -> { /* 用户取消 */ }
            is WeChatLoginResult.Error -> AppToast.show(result.message)
        }
        // Resetting the flag changes the effect's key, which arms the button for the next tap; the
        // relaunch this causes stops at the early return.
        triggerWeChatLogin = false
    }

    // Douyin login uses the same trigger-and-effect flow as WeChat.
    val douyinManager = remember { DouyinLoginManager(DouyinLoginConfig("YOUR_DOUYIN_CLIENT_KEY")) }
    var triggerDouyinLogin by remember { mutableStateOf(false) }

    LaunchedEffect(triggerDouyinLogin) {
        if (!triggerDouyinLogin) return@LaunchedEffect
        val result = douyinManager.login()
        when (result) {
            is DouyinLoginResult.Success -> PostLoginRouter.handleThirdPartyResult(AuthService.loginByDouyin(result.authCode))
            is DouyinLoginResult.Cancelled -> { /* 用户取消 */ }
            is DouyinLoginResult.Error -> AppToast.show(result.message)
        }
        triggerDouyinLogin = false
    }

    // Apple login uses the same flow. Its success passes the authorization code, identity token
    // and user identifier to AuthService.loginByApple.
    val appleLoginManager = remember { AppleLoginManager() }
    var triggerAppleLogin by remember { mutableStateOf(false) }

    LaunchedEffect(triggerAppleLogin) {
        if (!triggerAppleLogin) return@LaunchedEffect
        val result = appleLoginManager.login()
        when (result) {
            is AppleLoginResult.Success -> PostLoginRouter.handleThirdPartyResult(
                AuthService.loginByApple(result.authorizationCode, result.identityToken, result.userIdentifier)
            )
            is AppleLoginResult.Cancelled -> { /* 用户取消 */ }
            is AppleLoginResult.Error -> AppToast.show(result.message)
        }
        triggerAppleLogin = false
    }

    // ===== 社交登录 UI =====
    Spacer(modifier = Modifier.height(24.dp))

    // The cached settings are read on every recomposition. The server-side enable flags therefore
    // apply the next time this row recomposes, with no re-fetch here.
    val cachedSystemSettings = AppConfigApi.cachedSystemSettings
    // Install checks are remembered, so each runs once while this row stays in composition and is
    // not rechecked on recomposition.
    val weChatInstalled = remember { weChatManager.isInstalled() }
    val douyinInstalled = remember { douyinManager.isInstalled() }
    // WeChat and Douyin each need both the client app installed and their server flag on. Apple
    // depends only on the manager's availability check.
    val wechatEligible = weChatInstalled && cachedSystemSettings.wechatLoginEnabled
    val douyinEligible = douyinInstalled && cachedSystemSettings.douyinLoginEnabled
    // Unlike the install checks, Apple availability is not remembered and is evaluated again on
    // every recomposition.
    val appleEligible = appleLoginManager.isAvailable()

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 24dp gap follows a button only if some later button is shown. If only WeChat and Apple
        // are eligible, WeChat adds the gap because appleEligible is true, Douyin adds nothing,
        // and Apple ends the row with no trailing space. If none is eligible, the row stays empty.
        if (wechatEligible) {
            ThirdPartyLoginButton(weChatBrandIcon, "微信登录", onClick = { triggerWeChatLogin = true })
            if (douyinEligible || appleEligible) Spacer(modifier = Modifier.width(24.dp))
        }
        if (douyinEligible) {
            ThirdPartyLoginButton(douyinBrandIcon, "抖音登录", onClick = { triggerDouyinLogin = true })
            if (appleEligible) Spacer(modifier = Modifier.width(24.dp))
        }
        if (appleEligible) {
            ThirdPartyLoginButton(appleLogoIcon, "Apple 登录", onClick = { triggerAppleLogin = true })
        }
    }
}
