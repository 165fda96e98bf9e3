/*
 * Renders the password login page and sends login, navigation and third-party sign-in taps through
 * an agreement gate before they take effect. Account, password and the login state live in a
 * screen model, which also signals when a captcha dialog must open; the page shows that dialog and
 * hands the result back. Each WeChat, Douyin or Apple button only sets a boolean flag. A
 * LaunchedEffect keyed on that flag runs the provider sign-in, passes the returned code to
 * AuthService, routes the outcome and clears the flag. The scrolling header and card sit under a
 * bottom column of provider buttons and the agreement checkbox, which stays pinned to the screen
 * bottom.
 */
package com.telravo.app.features.login

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.AppConfigApi
import com.telravo.app.core.captcha.CaptchaVerifyDialog
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.theme.AppTheme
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
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.ui.StatusBarIconAppearance

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.lock
import io.github.rabehx.iconsax.outline.user

import org.jetbrains.compose.resources.painterResource
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * 登录页。
 *
 * 账号密码登录、阿里云验证码、协议门禁，以及微信/抖音/Apple 三方登录；
 * 圆形 Logo 半覆在登录卡上沿，下方为三方登录圆形图标与协议勾选。
 */
class LoginScreen(
    /** 登录页打开模式；添加账号模式下三方登录前先为新账号做准备。 */
    private val mode: AuthService.LoginMode = AuthService.LoginMode.Normal,
    /** 预填的登录账号；用户可编辑后再登录。 */
    private val initialAccount: String = "",
) : Screen {

    /** 未同意协议时被拦下的操作；弹窗同意后据此继续。 */
    private enum class GatedAction { Login, WeChat, Douyin, Apple, Forgot, Register, SmsCode }

    /**
     * Besides the screen model, two pieces of state are held here with remember: whether the
     * agreements are accepted, and which action is waiting on that acceptance.
     */
    @Composable
    override fun Content() {
        // The model receives mode and the prefilled account once, when it is created; after that
        // it owns the account text, and edits reach it through onAccountChange.
        val screenModel: PasswordLoginScreenModel = rememberScreenModel {
            PasswordLoginScreenModel(mode = mode, initialAccount = initialAccount)
        }
        // Each collectAsState turns a model flow into Compose state, so typing, toggling
        // visibility or starting a login recomposes this screen.
        val account by screenModel.account.collectAsState()
        val password by screenModel.password.collectAsState()
        val passwordVisible by screenModel.passwordVisible.collectAsState()
        // isLoggingIn both disables the login button and swaps its label for a spinner.
        val isLoggingIn by screenModel.isLoggingIn.collectAsState()
        // Starts false; it becomes true either through the checkbox or by confirming the agreement
        // dialog.
        val isAgreedAgreements = remember { mutableStateOf(false) }
        // A non-null value means the agreement dialog is showing, and the value is the action to
        // replay once the user agrees.
        val pendingAction = remember { mutableStateOf<GatedAction?>(null) }
        // 验证码：由 ScreenModel 一次性信号驱动弹出，结果交回。
        val captchaLaunchTick by screenModel.captchaLaunchTick.collectAsState()
        // Local visibility flag for the captcha dialog, kept apart from the tick so that closing
        // the dialog does not need to touch the model.
        val showCaptcha = remember { mutableStateOf(false) }
        // Keyed on the tick, so each increment reruns the effect, and the initial 0 opens nothing.
        // For example, a tick from 0 to 1 opens the dialog, its result closes it, and a later
        // change from 1 to 2 opens it again.
        LaunchedEffect(captchaLaunchTick) {
            if (captchaLaunchTick > 0) showCaptcha.value = true
        }
        if (showCaptcha.value) {
            // The dialog hides itself before it forwards the result, so the model can bump the
            // tick again if it needs another check.
            CaptchaVerifyDialog(
                onResult = { result ->
                    showCaptcha.value = false
                    screenModel.onCaptchaResult(result)
                },
            )
        }

        // 微信登录：跳转微信完成授权回调，把 code 交给后端换登录态。
        val weChatLoginManager = remember {
            // The manager is remembered, so isInstalled and login work on one instance with this
            // config across recompositions.
            WeChatLoginManager(
                config = WeChatLoginConfig(
                    appId = "WECHAT_APP_ID",
                    universalLink = "https://link.example/app/",
                ),
            )
        }
        // 微信 / 抖音 / Apple：由「自动发起」触发，置位后各自拉起第三方登录完成授权再交还 code。
        val autoWechatLogin = remember { mutableStateOf(false) }
        // True only while the WeChat flow runs; it drives the button's enabled state and its
        // spinner.
        val isWeChatLoggingIn = remember { mutableStateOf(false) }
        // The effect is keyed on the flag, so it restarts both when the flag is set true and when
        // it is reset to false; the early return makes the false run do nothing.
        LaunchedEffect(autoWechatLogin.value) {
            if (!autoWechatLogin.value) return@LaunchedEffect
            isWeChatLoggingIn.value = true
            // prepareForNewAccount runs before the provider flow only in AddAccount mode; a Normal
            // login skips it.
            if (mode == AuthService.LoginMode.AddAccount) AuthService.prepareForNewAccount()
            // login suspends until the provider returns. On Success the auth code goes to
            // AuthService and that result goes to PostLoginRouter; an Error shows its message as a
            // toast; a Cancelled result does nothing.
            when (val result = weChatLoginManager.login()) {
                is WeChatLoginResult.Success ->
                    PostLoginRouter.handleThirdPartyResult(AuthService.loginByWechat(result.authCode))
                is WeChatLoginResult.Error -> AppToast.show(result.message)
                is WeChatLoginResult.Cancelled -> Unit
            }
            // Both flags are reset after every outcome, cancel and error included, so the button
            // enables again.
            isWeChatLoggingIn.value = false
            // Resetting to false is what lets the next true count as a key change; with the flag
            // left true, a second tap would leave the key unchanged and nothing would run.
            autoWechatLogin.value = false
        }

        // Douyin follows the same flag-and-effect pattern as WeChat, keyed on autoDouyinLogin,
        // with its own in-progress flag.
        val douyinLoginManager = remember {
            DouyinLoginManager(config = DouyinLoginConfig(clientKey = "DOUYIN_CLIENT_KEY"))
        }
        val autoDouyinLogin = remember { mutableStateOf(false) }
        val isDouyinLoggingIn = remember { mutableStateOf(false) }
        LaunchedEffect(autoDouyinLogin.value) {
            if (!autoDouyinLogin.value) return@LaunchedEffect
            isDouyinLoggingIn.value = true
            if (mode == AuthService.LoginMode.AddAccount) AuthService.prepareForNewAccount()
            when (val result = douyinLoginManager.login()) {
                is DouyinLoginResult.Success ->
                    PostLoginRouter.handleThirdPartyResult(AuthService.loginByDouyin(result.authCode))
                is DouyinLoginResult.Error -> AppToast.show(result.message)
                is DouyinLoginResult.Cancelled -> Unit
            }
            isDouyinLoggingIn.value = false
            autoDouyinLogin.value = false
        }

        // Apple takes no config here. Its Success carries three values, the authorization code,
        // the identity token and the user identifier, and all three go to loginByApple.
        val appleLoginManager = remember { AppleLoginManager() }
        val autoAppleLogin = remember { mutableStateOf(false) }
        val isAppleLoggingIn = remember { mutableStateOf(false) }
        LaunchedEffect(autoAppleLogin.value) {
            if (!autoAppleLogin.value) return@LaunchedEffect
            isAppleLoggingIn.value = true
            if (mode == AuthService.LoginMode.AddAccount) AuthService.prepareForNewAccount()
            when (val result = appleLoginManager.login()) {
                is AppleLoginResult.Success ->
                    PostLoginRouter.handleThirdPartyResult(
                        AuthService.loginByApple(result.authorizationCode, result.identityToken, result.userIdentifier),
                    )
                is AppleLoginResult.Error -> AppToast.show(result.message)
                is AppleLoginResult.Cancelled -> Unit
            }
            isAppleLoggingIn.value = false
            autoAppleLogin.value = false
        }

        // 未同意协议时拦截操作：点登录/忘记密码/注册/微信等，先弹协议弹窗请同意；
        // 同意后自动勾选协议并继续原操作（登录/三方直接发起，忘记密码/注册进入对应页），
        // 不需要用户再手动勾选协议。门控统一在自绘弹窗同意回调里完成。
        fun gated(action: GatedAction) {
            // Without agreement the action is only recorded; the non-null pending value opens the
            // dialog below, and nothing else runs.
            if (!isAgreedAgreements.value) {
                pendingAction.value = action
                return
            }
            // With agreement the action runs at once: Login asks the model to log in, the three
            // provider actions set their effect flags, and the other three push a screen.
            when (action) {
                GatedAction.Login -> screenModel.onLogin()
                GatedAction.WeChat -> autoWechatLogin.value = true
                GatedAction.Douyin -> autoDouyinLogin.value = true
                GatedAction.Apple -> autoAppleLogin.value = true
                // Forgot password and Register share RegisterScreen and differ only in
                // RegisterPageMode.
                GatedAction.Forgot -> AppNavigator.push(RegisterScreen(RegisterPageMode.ForgotPassword))
                GatedAction.Register -> AppNavigator.push(RegisterScreen(RegisterPageMode.Register))
                // SMS code login passes the current mode on to PhoneLoginScreen.
                GatedAction.SmsCode -> AppNavigator.push(PhoneLoginScreen(mode = mode))
            }
        }

        // Shown while an action is pending; confirming and dismissing both clear pendingAction,
        // which closes the dialog.
        if (pendingAction.value != null) {
            IosConfirmDialog(
                title = "服务协议与隐私政策",
                message = "请先阅读并勾选同意《用户服务协议》和《隐私政策》，我们才能继续。",
                confirmText = "同意并继续",
                onConfirm = {
                    val action = pendingAction.value
                    pendingAction.value = null
                    isAgreedAgreements.value = true
                    // 同意后直接继续原操作，免去再手动点一次协议勾选。
                    when (action) {
                        // The action is read before pendingAction is cleared, then replayed with
                        // the same branches as gated. The agreement flag is set first, so later
                        // taps pass the gate directly.
                        GatedAction.Login -> screenModel.onLogin()
                        GatedAction.WeChat -> autoWechatLogin.value = true
                        GatedAction.Douyin -> autoDouyinLogin.value = true
                        GatedAction.Apple -> autoAppleLogin.value = true
                        GatedAction.Forgot -> AppNavigator.push(RegisterScreen(RegisterPageMode.ForgotPassword))
                        GatedAction.Register -> AppNavigator.push(RegisterScreen(RegisterPageMode.Register))
                        GatedAction.SmsCode -> AppNavigator.push(PhoneLoginScreen(mode = mode))
                        // The dialog only shows while a value is pending; this branch covers the
                        // nullable type in the when.
                        null -> Unit
                    }
                },
                onDismiss = { pendingAction.value = null },
            )
        }

        MaterialTheme {
            val focusManager = LocalFocusManager.current
            // Light status-bar icons over the gradient background.
            StatusBarIconAppearance(light = true)
            // Installation is checked when the screen is first composed and kept by remember, so
            // it is not checked again on recomposition.
            val weChatInstalled = remember { weChatLoginManager.isInstalled() }
            val douyinInstalled = remember { douyinLoginManager.isInstalled() }
            // A WeChat or Douyin button appears only when the app is installed and the cached
            // system settings also enable that login; both must hold.
            val showWeChat = weChatInstalled && AppConfigApi.cachedSystemSettings.wechatLoginEnabled
            val showDouyin = douyinInstalled && AppConfigApi.cachedSystemSettings.douyinLoginEnabled
            // Apple availability is not remembered: it is queried on each recomposition, and no
            // server setting applies to it.
            val showApple = appleLoginManager.isAvailable()

            // BoxWithConstraints exposes maxHeight for the split between header and card, and it
            // lets the bottom column overlay the scrolling content.
            BoxWithConstraints(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Brush.verticalGradient(*AppTheme.LoginV2.backgroundGradient.toTypedArray()))
                    .clearFocusOnTap(focusManager),
            ) {
                // 头部高度为屏幕 26%，其余留给登录卡。
                val headerHeight = maxHeight * 0.26f
                // For example, a maxHeight of 800dp gives a 208dp header and a 592dp minimum card,
                // so the card fills the rest of the screen; the clamp keeps the minimum
                // non-negative.
                val cardMinHeight = (maxHeight - headerHeight).coerceAtLeast(0.dp)

                // imePadding comes before verticalScroll, so the scroll area shrinks above the
                // keyboard and the fields can still be scrolled into view.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .imePadding()
                        .verticalScroll(rememberScrollState()),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // —— 头部：仅保留衬线大标题 ——
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(headerHeight),
                    ) {
                        // 衬线大标题，投影做浮雕
                        Text(
                            text = "欢迎来到萧韵",
                            modifier = Modifier
                                .align(Alignment.BottomCenter)
                                .padding(bottom = 64.dp),
                            style = TextStyle(
                                color = AppTheme.LoginV2.title,
                                fontSize = 30.sp,
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Serif,
                                letterSpacing = 3.sp,
                                shadow = Shadow(
                                    color = AppTheme.LoginV2.titleEmboss,
                                    offset = Offset(0f, 2f),
                                    blurRadius = 1f,
                                ),
                            ),
                        )
                    }

                    // —— 登录卡，圆形 logo 半覆在卡片上沿 ——
                    Box(modifier = Modifier.fillMaxWidth()) {
                        // heightIn(min) lets the card grow past the screen when its content is
                        // taller. clip comes before background, so the gradient follows the
                        // rounded top corners. The 64dp top padding clears the lower 44dp of the
                        // logo and leaves 20dp to spare.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = cardMinHeight)
                                .clip(
                                    RoundedCornerShape(
                                        topStart = 32.dp,
                                        topEnd = 32.dp,
                                    ),
                                )
                                .background(Brush.verticalGradient(*AppTheme.LoginV2.cardGradient.toTypedArray()))
                                .navigationBarsPadding()
                                .padding(top = 64.dp, bottom = 16.dp),
                            horizontalAlignment = Alignment.CenterHorizontally,
                        ) {
                            // 账号与密码输入框
                            Column(
                                modifier = Modifier.fillMaxWidth().padding(horizontal = 28.dp),
                                verticalArrangement = Arrangement.spacedBy(14.dp),
                            ) {
                                // The account text is owned by the model; the field shows the
                                // collected account state and writes every edit back through
                                // onAccountChange.
                                LoginInputField(
                                    icon = Iconsax.Outline.user,
                                    value = account,
                                    onValueChange = { screenModel.onAccountChange(it) },
                                    placeholder = "手机号 / 萧韵号 / 邮箱",
                                    keyboardType = KeyboardType.Email,
                                    imeAction = ImeAction.Next,
                                )
                                // Password visibility is also owned by the model: the toggle flips
                                // it there, and the collected passwordVisible flows back into the
                                // field.
                                LoginInputField(
                                    icon = Iconsax.Outline.lock,
                                    value = password,
                                    onValueChange = { screenModel.onPasswordChange(it) },
                                    placeholder = "请输入密码",
                                    keyboardType = KeyboardType.Password,
                                    imeAction = ImeAction.Done,
                                    isPassword = true,
                                    passwordVisible = passwordVisible,
                                    onPasswordToggle = { screenModel.togglePasswordVisible() },
                                )
                            }

                            // 忘记密码 + 注册：右对齐一组，密码框与登录按钮之间
                            Row(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 18.dp, vertical = 2.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.End,
                            ) {
                                // Both links go through gated, so opening these screens also waits
                                // for agreement.
                                QuickTextLink(text = "忘记密码") { gated(GatedAction.Forgot) }
                                DotDivider()
                                QuickTextLink(text = "注册") { gated(GatedAction.Register) }
                            }

                            Spacer(modifier = Modifier.height(10.dp))

                            // —— 立即登录（填充胶囊按钮） ——
                            Box(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .padding(horizontal = 28.dp)
                                    .height(48.dp)
                                    .clip(CircleShape)
                                    .background(AppTheme.LoginV2.buttonBackground)
                                    .clickable(enabled = !isLoggingIn) { gated(GatedAction.Login) },
                                contentAlignment = Alignment.Center,
                            ) {
                                // While logging in, the button also stops taking clicks through
                                // clickable(enabled = !isLoggingIn), so tapping the spinner cannot
                                // start a second login.
                                if (isLoggingIn) {
                                    CircularProgressIndicator(
                                        modifier = Modifier.size(24.dp),
                                        color = Color.White,
                                        strokeWidth = 2.5.dp,
                                    )
                                } else {
                                    Text(
                                        text = "立即登录",
                                        color = AppTheme.LoginV2.buttonText,
                                        fontSize = 17.sp,
                                        fontWeight = FontWeight.Bold,
                                        letterSpacing = 2.sp,
                                    )
                                }
                            }

                            // 给底部三方登录固定区预留空间，避免被内容遮挡
                            Spacer(modifier = Modifier.height(150.dp))
                        }

                        // 圆形 Logo：向上偏移，半覆在卡片顶沿
                        Image(
                            painter = painterResource(AppLogo),
                            contentDescription = "萧韵",
                            modifier = Modifier
                                .align(Alignment.TopCenter)
                                .offset(y = (-44).dp)
                                .size(88.dp)
                                .clip(CircleShape),
                            contentScale = ContentScale.Crop,
                        )
                    }
                }

                // —— 底部固定：三方登录 + 协议勾选（始终贴近屏幕底部） ——
                Column(
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .fillMaxWidth()
                        .navigationBarsPadding()
                        .padding(bottom = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // When no provider is shown, the row and the 22dp gap below it are left out
                    // entirely, so the agreement row sits alone at the bottom.
                    if (showWeChat || showDouyin || showApple) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.Center,
                        ) {
                            if (showWeChat) {
                                // enabled is false only while this provider's login runs; that
                                // shows the spinner and blocks repeat taps, while the other
                                // providers' buttons stay usable.
                                SocialCircleButton(
                                    icon = weChatBrandIcon,
                                    contentDescription = "微信登录",
                                    enabled = !isWeChatLoggingIn.value,
                                    onClick = { gated(GatedAction.WeChat) },
                                )
                            }
                            // A 28dp spacer goes between WeChat and Douyin only when both are
                            // shown, and before Apple when either one comes first. For example,
                            // with only Douyin and Apple shown, the row is Douyin, 28dp, Apple.
                            if (showWeChat && showDouyin) Spacer(modifier = Modifier.width(28.dp))
                            if (showDouyin) {
                                SocialCircleButton(
                                    icon = douyinBrandIcon,
                                    contentDescription = "抖音登录",
                                    enabled = !isDouyinLoggingIn.value,
                                    onClick = { gated(GatedAction.Douyin) },
                                )
                            }
                            if (showApple) {
                                if (showWeChat || showDouyin) {
                                    Spacer(modifier = Modifier.width(28.dp))
                                }
                                SocialCircleButton(
                                    icon = appleLogoIcon,
                                    contentDescription = "Apple 登录",
                                    enabled = !isAppleLoggingIn.value,
                                    onClick = { gated(GatedAction.Apple) },
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(22.dp))
                    }
                    // Checking the box also drops any pending action, which closes the agreement
                    // dialog without replaying that action; unchecking it leaves pendingAction as
                    // it is.
                    AgreementRow(
                        checked = isAgreedAgreements.value,
                        onToggle = {
                            isAgreedAgreements.value = !isAgreedAgreements.value
                            // 手动勾选即代表同意，同步清掉待继续的门控动作。
                            if (isAgreedAgreements.value) pendingAction.value = null
                        },
                    )
                }
            }
        }
    }
}

/**
 * Declares the logo drawable directly, with one resource item and no qualifiers, so the same PNG
 * is used in every configuration. The opt-in is needed because these constructors are internal
 * resource API.
 */
@OptIn(InternalResourceApi::class)
internal val AppLogo = DrawableResource(
    "drawable:ic_app_logo",
    setOf(
        ResourceItem(
            emptySet(),
            "composeResources/paopao.composeapp.generated.resources/drawable/ic_app_logo.png",
            -1,
            -1,
        ),
    ),
)

/**
 * A text link with no press indication: indication = null removes the ripple, and a remembered
 * interaction source is passed with it. Because clickable comes before padding, the padded area is
 * part of the touch target.
 */
@Composable
internal fun QuickTextLink(text: String, onClick: () -> Unit) {
    val colors = AppTheme.LoginV2
    val source = remember { MutableInteractionSource() }
    Text(
        text = text,
        modifier = Modifier
            .clickable(interactionSource = source, indication = null, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = colors.quickLink,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
    )
}

/**
 * A 3dp round dot that separates the two links, colored with the disabled text color of the
 * PasswordLogin theme.
 */
@Composable
internal fun DotDivider() {
    Box(
        modifier = Modifier
            .size(3.dp)
            .clip(CircleShape)
            .background(AppTheme.PasswordLogin.Text.disabled),
    )
}

/**
 * A 35dp round provider button. Callers pass enabled as the negation of that provider's
 * in-progress flag, so the disabled state also means loading.
 */
@Composable
internal fun SocialCircleButton(
    icon: ImageVector,
    contentDescription: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    val colors = AppTheme.LoginV2
    Box(
        modifier = Modifier
            .size(35.dp)
            .clip(CircleShape)
            .background(colors.socialCircle)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // A disabled button shows a spinner while the sign-in is in progress
        if (!enabled) {
            // The 20dp spinner takes the place of the 24dp icon inside the same circle.
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = Color.White,
                strokeWidth = 2.dp,
            )
        } else {
            // The tint applies the theme's socialIcon color over the brand vector's own colors.
            Icon(
                imageVector = icon,
                contentDescription = contentDescription,
                modifier = Modifier.size(24.dp),
                tint = colors.socialIcon,
            )
        }
    }
}
