/*
 * Builds the phone-number login screen as a Voyager Screen whose Content reads every form value
 * from PhoneLoginScreenModel's state flows and passes user actions back to that model's methods.
 * The composables below only draw what they receive and report input through callbacks. Captcha
 * requests flow the other way: the model raises captchaLaunchTick, an effect turns each new,
 * larger tick into a visible CaptchaVerifyDialog, and the dialog's result returns through
 * onCaptchaResult. The other functions are sections stacked in one scrolling column: brand header,
 * input fields, agreement checkbox, login button, quick-login row and home indicator. Among them,
 * only QuickLoginSection keeps state of its own, holding its sign-in managers and running each
 * sign-in from a LaunchedEffect keyed on a trigger flag.
 */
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
import androidx.compose.runtime.saveable.rememberSaveable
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
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.*
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.thirdparty.AppleLoginManager
import com.telravo.app.core.thirdparty.AppleLoginResult
import com.telravo.app.core.thirdparty.appleLogoIcon
import com.telravo.app.core.thirdparty.WeChatLoginConfig
import com.telravo.app.core.thirdparty.WeChatLoginManager
import com.telravo.app.core.thirdparty.WeChatLoginResult
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.webview.ProtocolWebScreen
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem
import org.jetbrains.compose.resources.painterResource

/**
 * 手机号登录界面
 *
 * 登录模式 [mode] 交由 [PhoneLoginScreenModel] 处理
 */
class PhoneLoginScreen(private val mode: AuthService.LoginMode = AuthService.LoginMode.Normal) : Screen {

    /**
     * Collects each model flow as Compose state, so an emission recomposes only the parts that
     * read that value. The sections are then fed these snapshots plus method references on the
     * model, which keeps the model the single owner of form state.
     */
    @Composable
    override fun Content() {
        // currentOrThrow fails when this screen is composed outside a Voyager Navigator, so
        // Content may only run as part of a navigator stack.
        val navigator = LocalNavigator.currentOrThrow
        // rememberScreenModel keeps one model instance for this screen across recompositions, so
        // inputs, countdown and login progress persist while the screen stays on the stack; mode
        // is read only when that instance is first created.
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
        // request needs a larger value. The last handled tick is saved, so re-entering composition
        // with an already handled tick opens nothing.
        var handledCaptchaTick by rememberSaveable { mutableStateOf(0L) }
        LaunchedEffect(captchaTick) {
            // Worked case: the tick moves 0, 1, 2; 1 and 2 each pass both checks and open the
            // dialog, while a recreated composition that sees 2 again finds 2 > 2 false and stays
            // closed.
            if (captchaTick > 0 && captchaTick > handledCaptchaTick) {
                handledCaptchaTick = captchaTick.toLong()
                showCaptchaDialog = true
            }
        }
        // The flag is cleared inside onResult before the result goes to the model, so the dialog
        // leaves composition on the next frame whatever the model then does with the result.
        if (showCaptchaDialog) {
            CaptchaVerifyDialog(
                onResult = { result ->
                    showCaptchaDialog = false
                    screenModel.onCaptchaResult(result)
                }
            )
        }

        // Logo 上下浮动动画（1.8s 往返无限循环）
        val infiniteTransition = rememberInfiniteTransition(label = "logoFloat")
        // The value runs from 0 to -12 and back and is applied as a dp offset, so the logo rises
        // at most 12dp above its resting place; each leg takes 1800 ms with FastOutSlowIn easing.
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
            // The focus manager is taken inside the theme scope and handed to clearFocusOnTap on
            // the root Box, which covers the whole screen area.
            val localFocusManager = LocalFocusManager.current
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppTheme.Colors.backgroundWhite)
                    .systemBarsPadding()
                    .clearFocusOnTap(localFocusManager)
            ) {
                // 背景光晕（复用 Splash 的 backgroundBrushes）
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Sizes are read per draw, so the glow follows the canvas when it is resized.
                    val w = size.width
                    val h = size.height
                    // Each provider gets the canvas width and height to build its brush, and every
                    // circle is centred with radius max(w, h): on a 400×800 canvas the radius is
                    // 800, so each circle spans the whole area and the brushes layer in list
                    // order.
                    AppTheme.Splash.backgroundBrushes.forEach { brushProvider ->
                        drawCircle(
                            brush = brushProvider(w, h),
                            radius = maxOf(w, h),
                            center = Offset(w / 2, h / 2)
                        )
                    }
                }

                // verticalScroll lets the fixed-height sections overflow on short screens and be
                // reached by scrolling instead of being compressed; the spacers between them set
                // the vertical rhythm.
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
                        // Pops from the navigator taken from LocalNavigator, the same one that
                        // hosts this screen.
                        Icon(
                            imageVector = Iconsax.Outline.ArrowLeft2,
                            contentDescription = "返回",
                            modifier = Modifier
                                .size(24.dp)
                                .clickable { navigator.pop() },
                            tint = AppTheme.PhoneLogin.Text.tertiary
                        )
                    }

                    Spacer(modifier = Modifier.height(32.dp))

                    // ========== 顶部行内错误提示 ==========
                    AnimatedVisibility(
                        visible = inlineError != null,
                        enter = fadeIn(animationSpec = tween(200)) +
                                slideInVertically(animationSpec = tween(200)) { -it / 2 },
                        exit = fadeOut(animationSpec = tween(150)) +
                                slideOutVertically(animationSpec = tween(150)) { -it / 2 }
                    ) {
                        // The null check is needed because AnimatedVisibility also composes its
                        // content during the exit animation, when inlineError is already null; in
                        // that phase the let body is skipped and nothing is drawn inside the
                        // fading area.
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
                                    // weight(1f) gives the message all width left after the emoji
                                    // and the close icon, so a long error wraps instead of pushing
                                    // the icon out of the row.
                                    Text(
                                        text = errorMsg,
                                        color = Color(0xFFE65100),
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Medium,
                                        modifier = Modifier.weight(1f)
                                    )
                                    // Closing only asks the model to clear the error; the banner
                                    // hides once the model's inlineError flow emits null and
                                    // visible turns false.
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
                        phoneNumber = phone,
                        smsCode = code,
                        isCountingDown = countingDown,
                        countdownSeconds = countDown,
                        isSendingCode = sending,
                        onPhoneChange = screenModel::onPhoneNumberChange,
                        onCodeChange = screenModel::onSmsCodeChange,
                        onSendCode = screenModel::sendSmsCode
                    )

                    Spacer(modifier = Modifier.height(12.dp))

                    // ========== 用户协议 ==========
                    AgreementSection(
                        isChecked = agreed,
                        onToggle = screenModel::toggleAgreement
                    )

                    // The login button below receives enabled && !isLoggingIn, so taps during a
                    // running login are ignored even while the model still reports loginEnabled,
                    // and isLoggingIn also swaps the label for a spinner.
                    Spacer(modifier = Modifier.height(24.dp))

                    // ========== 登录按钮 ==========
                    PhoneLoginButton(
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

/**
 * Compose Resources 图片路径前缀：
 *   `composeResources/<资源包>/drawable/<filename>`
 */
private const val RES_PREFIX_PHONE = "composeResources/paopao.composeapp.generated.resources/drawable"

/**
 * 品牌标识区（Logo + 名称 + 标语，居中）。[floatOffset] 为 Logo 的纵向偏移（dp）。
 */
@Composable
internal fun BrandLogoSection(floatOffset: Float) {
    // The logo moves through Modifier.offset, which does not change layout size, so the float
    // animation shifts only the image while the name and slogan keep their positions.
    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Image(
            painter = painterResource(AppLogo),
            contentDescription = "品牌图标",
            modifier = Modifier
                .size(96.dp)
                .offset(y = floatOffset.dp),
            contentScale = ContentScale.Fit,
        )

        Spacer(modifier = Modifier.height(20.dp))

        // 品牌名称：28sp ExtraBold + LetterSpacing(-0.5sp) + 渐变填充
        Text(
            text = "荟音",
            fontSize = 28.sp,
            fontWeight = FontWeight.ExtraBold,
            letterSpacing = (-0.5).sp,
            style = TextStyle(brush = AppTheme.PhoneLogin.brandLinearGradient),
        )

        Spacer(modifier = Modifier.height(4.dp))

        // 标语：13sp Medium + textTertiary
        Text(
            text = "2026年流行的沟通新体验",
            color = AppTheme.PhoneLogin.Text.tertiary,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * 手机号 + 验证码输入区（纵向 16dp 间距，左右 Padding 32dp）。
 *
 * 手机号输入框：
 * - 前缀 "+86"，固定 textPrimary，Padding(start=16, end=8)
 * - 仅保留数字，超过 11 位 take(11) 截断
 * - 焦点态边框（focusBorder 2dp），失焦态边框（border 1dp）；RoundedCornerShape(16dp)
 *
 * 验证码输入区（同上外观）：
 * - 右侧按钮：clickable(enabled = !isCountingDown && !isSendingCode)
 *   - 文本 colorLink / colorDisabled，Bold 13sp
 *   - 文本按状态切换：
 *     - isSendingCode == true → "发送中…"
 *     - isCountingDown == true → "${countdownSeconds}s"
 *     - 否则 → "获取验证码"
 */
@Composable
internal fun LoginFormSection(
    phoneNumber: String,
    smsCode: String,
    isCountingDown: Boolean,
    countdownSeconds: Int,
    isSendingCode: Boolean,
    onPhoneChange: (String) -> Unit,
    onCodeChange: (String) -> Unit,
    onSendCode: () -> Unit,
) {
    // Holds no state of its own; both fields are controlled by the values passed in, so each
    // keystroke must come back through the callbacks as a new phoneNumber or smsCode before the
    // text changes on screen.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // ===== 手机号输入框 =====
        PhoneInputField(
            value = phoneNumber,
            onValueChange = onPhoneChange,
        )

        // ===== 验证码输入框 =====
        SmsCodeInputField(
            value = smsCode,
            onValueChange = onCodeChange,
            isCountingDown = isCountingDown,
            countdownSeconds = countdownSeconds,
            isSendingCode = isSendingCode,
            onSendCode = onSendCode,
        )
    }
}

/**
 * 手机号输入框：前缀 "+86" 固定文本 + TextField。
 */
@Composable
private fun PhoneInputField(
    value: String,
    onValueChange: (String) -> Unit,
) {
    // Focus is tracked locally for styling only and never reaches the model; remember keeps it
    // across recompositions of this field.
    var isFocused by remember { mutableStateOf(false) }

    // 焦点态描边：focusBorder 2dp；失焦态：border 1dp
    val borderColor = if (isFocused) {
        AppTheme.PhoneLogin.InputField.focusBorder
    } else {
        AppTheme.PhoneLogin.InputField.border
    }
    // The border widens from 1dp to 2dp on focus while the row keeps its fixed 56dp height.
    val borderWidth = if (isFocused) 2.dp else 1.dp

    // 输入框 56dp + RoundedCornerShape 16dp
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .border(
                width = borderWidth,
                color = borderColor,
                shape = RoundedCornerShape(16.dp),
            )
            .background(
                color = AppTheme.PhoneLogin.InputField.background,
                shape = RoundedCornerShape(16.dp),
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The +86 prefix is a separate Text, so it is never part of the value sent to
        // onValueChange and the model receives the local digits only.
        Text(
            text = "+86",
            modifier = Modifier.padding(
                start = 16.dp,
                end = 8.dp,
            ),
            color = AppTheme.PhoneLogin.Text.primary,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )

        // Input is normalized before it reaches the model: pasting "138-0013-8000 99" keeps
        // "1380013800099" and take(11) leaves "13800138000"; a non-digit keystroke yields the
        // unchanged value, so the field appears to ignore it.
        TextField(
            value = value,
            onValueChange = { input ->
                // 仅保留数字并限制 11 位
                onValueChange(input.filter { it.isDigit() }.take(11))
            },
            modifier = Modifier
                .weight(1f)
                .onFocusChanged { isFocused = it.isFocused }
                .registerImeTapRegion(),
            textStyle = TextStyle(
                color = AppTheme.PhoneLogin.Text.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
            ),
            placeholder = { Text(text = "请输入手机号") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                cursorColor = AppTheme.PhoneLogin.InputField.focusBorder,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            singleLine = true,
        )
    }
}

/**
 * 验证码输入框：TextField + 右侧发送按钮。
 *
 * 按钮文本按状态切换：
 * - isSendingCode         → "发送中…"
 * - isCountingDown         → "{countdownSeconds}s"
 * - 其他                    → "获取验证码"
 *
 * 防重复点击：按钮 enabled = !isCountingDown && !isSendingCode。
 */
@Composable
private fun SmsCodeInputField(
    value: String,
    onValueChange: (String) -> Unit,
    isCountingDown: Boolean,
    countdownSeconds: Int,
    isSendingCode: Boolean,
    onSendCode: () -> Unit,
) {
    // Same local focus tracking as the phone field, giving both fields matching focus styling.
    var isFocused by remember { mutableStateOf(false) }
    val borderColor = if (isFocused) {
        AppTheme.PhoneLogin.InputField.focusBorder
    } else {
        AppTheme.PhoneLogin.InputField.border
    }
    val borderWidth = if (isFocused) 2.dp else 1.dp

    // 按钮可点击条件：!isCountingDown && !isSendingCode
    val isButtonClickable = !isCountingDown && !isSendingCode
    // Order decides the label: sending is checked before counting down, so with both flags true
    // the button reads 发送中…; with isSendingCode false, isCountingDown true and countdownSeconds 42
    // it reads "42s".
    val buttonText = when {
        isSendingCode -> "发送中…"
        isCountingDown -> "${countdownSeconds}s"
        else -> "获取验证码"
    }

    // 验证码输入框：与手机号同形状圆角矩形
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(56.dp)
            .border(
                width = borderWidth,
                color = borderColor,
                shape = RoundedCornerShape(16.dp),
            )
            .background(
                color = AppTheme.PhoneLogin.InputField.background,
                shape = RoundedCornerShape(16.dp),
            ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Input goes to onValueChange as typed, with no filtering here; any limit on length or
        // characters is left to the receiver. The 4sp letter spacing spreads the digits apart.
        TextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .padding(start = 8.dp)
                .onFocusChanged { isFocused = it.isFocused }
                .registerImeTapRegion(),
            textStyle = TextStyle(
                color = AppTheme.PhoneLogin.Text.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 4.sp,
            ),
            placeholder = { Text(text = "请输入验证码") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            colors = TextFieldDefaults.colors(
                focusedContainerColor = Color.Transparent,
                unfocusedContainerColor = Color.Transparent,
                cursorColor = AppTheme.PhoneLogin.InputField.focusBorder,
                focusedIndicatorColor = Color.Transparent,
                unfocusedIndicatorColor = Color.Transparent,
            ),
            singleLine = true,
        )

        // 发送验证码按钮：PaddingHorizontal(14dp) + PaddingVertical(4dp)，最小 44dp
        Box(
            modifier = Modifier
                .sizeIn(minWidth = 44.dp, minHeight = 44.dp)
                .padding(horizontal = 14.dp, vertical = 4.dp)
                .clickable(enabled = isButtonClickable, onClick = { onSendCode() }),
            contentAlignment = Alignment.Center,
        ) {
            // Colour follows the same flag as clickability, so the link colour appears exactly
            // when a tap would call onSendCode and the disabled colour whenever taps are ignored.
            Text(
                text = buttonText,
                color = if (isButtonClickable) {
                    AppTheme.PhoneLogin.Text.link
                } else {
                    AppTheme.PhoneLogin.Text.disabled
                },
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * 协议区：复选框 + "已阅读并同意 用户协议 与 隐私政策"。
 *
 * 复选框选中态用 Canvas 绘制 √（三点折线），未选中态为空心圆角方框。
 * 点击"用户协议"/"隐私政策"打开对应协议页。
 */
@Composable
internal fun AgreementSection(
    isChecked: Boolean,
    onToggle: () -> Unit,
) {
    // Stateless: tapping the box only calls onToggle, and the tick appears once the caller passes
    // isChecked back as true.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 复选框：2dp 边框；选中 = checkboxChecked 填充；未选中 = checkboxBorder 空心
        val circleColor = if (isChecked) {
            AppTheme.PhoneLogin.checkboxChecked
        } else {
            AppTheme.PhoneLogin.checkboxBorder
        }

        // 20dp 圆角方形复选框，点击无水波纹
        val interactionSource = remember { MutableInteractionSource() }
        // clip comes before border, background and clickable, so the fill and the touch area
        // follow the 6dp corners; the 8dp end padding is applied first and so sits outside the
        // box.
        Box(
            modifier = Modifier
                .padding(end = 8.dp)
                .size(20.dp)
                .clip(RoundedCornerShape(6.dp))
                .border(
                    width = 2.dp,
                    color = circleColor,
                    shape = RoundedCornerShape(6.dp),
                )
                .background(
                    color = if (isChecked) circleColor else Color.Transparent,
                    shape = RoundedCornerShape(6.dp),
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    onClick = { onToggle() },
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The tick is drawn only when checked; an unchecked box shows just its 2dp border on a
            // transparent fill.
            if (isChecked) {
                // Canvas drawPath 绘制三点折线 √ 形状
                Canvas(modifier = Modifier.size(20.dp)) {
                    val w = size.width
                    val h = size.height
                    // Points are fractions of the canvas, so the tick scales with its size: a 20dp
                    // box at density 2 is 40px, and the path runs (11.2, 20.8) → (17.2, 27.2) →
                    // (30, 14).
                    val path = Path().apply {
                        moveTo(w * 0.28f, h * 0.52f)
                        lineTo(w * 0.43f, h * 0.68f)
                        lineTo(w * 0.75f, h * 0.35f)
                    }
                    // toPx converts the stroke for the current density, so 2.5dp becomes 5px at
                    // density 2; round caps and joins round off the path's ends and its corner.
                    drawPath(
                        path = path,
                        color = Color.White,
                        style = Stroke(
                            width = 2.5.dp.toPx(),
                            cap = StrokeCap.Round,
                            join = StrokeJoin.Round,
                        ),
                    )
                }
            }
        }

        // 协议文本区
        Row(
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "已阅读并同意 ",
                color = AppTheme.PhoneLogin.Text.disabled,
                fontSize = 12.sp,
            )
            // The link opens through AppNavigator rather than the LocalNavigator used by the back
            // button, with the address taken from AppConfig.Privacy.serviceHost; its own clickable
            // keeps this tap from toggling the checkbox.
            Text(
                text = "用户协议",
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {
                        AppNavigator.push(ProtocolWebScreen(AppConfig.Privacy.serviceHost, "用户服务协议"))
                    },
                ),
                color = AppTheme.PhoneLogin.Text.link,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = " 与 ",
                color = AppTheme.PhoneLogin.Text.disabled,
                fontSize = 12.sp,
            )
            // Same pattern as the service link, using privacyHost and its own remembered
            // interaction source.
            Text(
                text = "隐私政策",
                modifier = Modifier.clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {
                        AppNavigator.push(ProtocolWebScreen(AppConfig.Privacy.privacyHost, "隐私政策"))
                    },
                ),
                color = AppTheme.PhoneLogin.Text.link,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * 登录按钮：可用时渐变背景 + 阴影，加载中显示进度圈。
 */
@Composable
internal fun PhoneLoginButton(
    enabled: Boolean,
    isLoading: Boolean = false,
    onClick: () -> Unit,
) {
    // Text colour follows enabled, but while isLoading the label is replaced by the spinner, so
    // textColor is visible only when no login is running.
    val textColor = if (enabled) {
        AppTheme.PhoneLogin.Button.activeText
    } else {
        AppTheme.PhoneLogin.Button.disabledText
    }
    // Modifier order matters: the shadow is applied before clip, so it is drawn outside the
    // rounded shape instead of being cut off. The disabled background is a gradient of one colour
    // so both branches give background a Brush.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp)
            .height(56.dp)
            .then(
                if (enabled) {
                    Modifier.shadow(
                        elevation = 12.dp,
                        shape = RoundedCornerShape(16.dp),
                        ambientColor = AppTheme.PhoneLogin.Button.activeShadowColor,
                        spotColor = AppTheme.PhoneLogin.Button.activeShadowColor,
                    )
                } else {
                    Modifier
                },
            )
            .clip(RoundedCornerShape(16.dp))
            .background(
                brush = if (enabled) {
                    AppTheme.PhoneLogin.brandLinearGradient
                } else {
                    Brush.linearGradient(
                        listOf(
                            AppTheme.PhoneLogin.Button.disabledBackground,
                            AppTheme.PhoneLogin.Button.disabledBackground,
                        ),
                    )
                },
            )
            .clickable(enabled = enabled, onClick = { onClick() }),
        contentAlignment = Alignment.Center,
    ) {
        // The spinner is always white; the screen passes enabled = false while loading, so it is
        // drawn on the disabled background with no shadow and taps are ignored.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp),
                color = Color.White,
                strokeWidth = 2.5.dp,
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = "立即登录",
                    color = textColor,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.width(6.dp))
                Text(
                    text = "→",
                    color = textColor,
                    fontSize = 20.sp,
                )
            }
        }
    }
}

/**
 * 快捷登录区：第三方登录按钮（Apple 登录仅在可用时显示）。
 * 触发标记置为 true 后由 LaunchedEffect 发起登录，结束后复位。
 */
@Composable
internal fun QuickLoginSection() {
    val weChatManager = remember {
        WeChatLoginManager(WeChatLoginConfig("YOUR_WECHAT_APP_ID", "https://link.example/app/"))
    }
    var triggerWeChatLogin by remember { mutableStateOf(false) }
    LaunchedEffect(triggerWeChatLogin) {
        if (!triggerWeChatLogin) return@LaunchedEffect
        when (val result = weChatManager.login()) {
            is WeChatLoginResult.Success -> PostLoginRouter.handleThirdPartyResult(
                AuthService.loginByWechat(result.authCode),
            )
            is WeChatLoginResult.Error -> AppToast.show(result.message)
            is WeChatLoginResult.Cancelled -> Unit
        }
        triggerWeChatLogin = false
    }

    val appleLoginManager = remember { AppleLoginManager() }
    var triggerAppleLogin by remember { mutableStateOf(false) }
    // The trigger flag keys this effect: setting it true starts a coroutine that runs the sign-in,
    // hands a success from AuthService to PostLoginRouter.handleThirdPartyResult, shows an error
    // as a toast and ignores cancellation. Taps that come while the flag is still true write the
    // same value and start nothing.
    LaunchedEffect(triggerAppleLogin) {
        if (!triggerAppleLogin) return@LaunchedEffect
        when (val result = appleLoginManager.login()) {
            is AppleLoginResult.Success -> PostLoginRouter.handleThirdPartyResult(
                AuthService.loginByApple(
                    result.authorizationCode,
                    result.identityToken,
                    result.userIdentifier,
                ),
            )
            is AppleLoginResult.Error -> AppToast.show(result.message)
            is AppleLoginResult.Cancelled -> Unit
        }
        // Resetting to false reruns the effect, which returns at once, and lets the next tap flip
        // the key to true again; without it later taps would not restart the sign-in.
        triggerAppleLogin = false
    }

    Column(
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "快捷方式进入",
            color = AppTheme.PhoneLogin.QuickLogin.sectionLabel,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 2.sp,
        )

        Spacer(modifier = Modifier.height(16.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Availability is checked on each recomposition; when it reports false no button is
            // drawn and the row has no children.
            if (appleLoginManager.isAvailable()) {
                ThirdPartyLoginButton(
                    appleLogoIcon,
                    "Apple 登录",
                    onClick = { triggerAppleLogin = true },
                )
            }
        }
    }
}

/**
 * 底部 Home 指示条（128dp × 4dp 胶囊）。
 */
@Composable
internal fun BottomIndicator() {
    // CircleShape on a 128×4dp box rounds both ends with a 2dp radius into a pill; the 8dp bottom
    // padding keeps it off the last edge of the column.
    Box(
        modifier = Modifier
            .padding(bottom = 8.dp)
            .width(128.dp)
            .height(4.dp)
            .background(
                color = AppTheme.PhoneLogin.homeIndicator,
                shape = CircleShape,
            ),
    )
}
