/*
 * Renders a payment-password reset form, checks the input and hands the network work to suspending
 * helpers. Content keeps every form value in remembered Compose state. It passes small setter
 * lambdas to sendCode, submit and tickCountdown, and those helpers report back only by writing
 * into that state, which recomposes the page. The user picks a channel when both phone and email
 * are bound, requests a code, types the six-digit code, enters and confirms a six-digit numeric
 * password, then submits. The private composables below take values and callbacks from Content and
 * keep no state of their own, apart from PasswordField's focus flag.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.util.LocalHapticTrigger
import kotlin.math.roundToInt
import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.arrowLeft
import io.github.rabehx.iconsax.outline.sms
import io.github.rabehx.iconsax.outline.tickCircle
import kotlinx.coroutines.delay

/**
 * 重置支付密码页。
 */
class ResetPayPasswordScreen(
    internal val account: PayPassAccount
) : Screen {

    /**
     * Each var below is a delegated MutableState. A lambda captures the state holder, not a
     * snapshot, so the remembered onSendCode and onSubmit read current values when invoked, even
     * though they are rebuilt only when their remember keys change.
     */
    @Composable
    override fun Content() {
        val scope = rememberCoroutineScope()
        val triggerHaptic = LocalHapticTrigger.current
        val focusManager = LocalFocusManager.current

        // Starts from account.defaultChannel and changes only through the channel toggle.
        var channel by remember { mutableStateOf(account.defaultChannel) }
        var code by remember { mutableStateOf("") }
        var newPassword by remember { mutableStateOf("") }
        var confirmPassword by remember { mutableStateOf("") }
        // Zero means no cooldown is running. The send button is clickable only at zero.
        var cooldownSeconds by remember { mutableIntStateOf(0) }
        var sending by remember { mutableStateOf(false) }
        var submitting by remember { mutableStateOf(false) }
        var errorMessage by remember { mutableStateOf<String?>(null) }
        var successMessage by remember { mutableStateOf<String?>(null) }

        // Horizontal pixel offset that triggerShake animates and the new-password box reads.
        val shakeOffset = remember { Animatable(0f) }

        // Keyed on cooldownSeconds, so each value written through the setter cancels the running
        // effect and starts a new one with that number. The channel switch writes 0, which also
        // restarts the effect, now with 0.
        LaunchedEffect(cooldownSeconds) {
            tickCountdown(cooldownSeconds) { cooldownSeconds = it }
        }

        // A missing channel reports an error even during a cooldown. Otherwise a tap is ignored
        // while cooldownSeconds is non-zero or a send is already in flight, so quick repeated taps
        // request only one code.
        val onSendCode: () -> Unit = remember(this, scope) {
            {
                if (!account.hasAnyChannel) {
                    errorMessage = "当前账号未绑定手机号或邮箱，请先绑定后再重置支付密码"
                } else if (cooldownSeconds == 0 && !sending) {
                    // Set before launching, so a second tap in the same frame already sees true
                    // and is dropped. sendCode gets setSending to clear it.
                    sending = true
                    errorMessage = null
                    // Copied so the coroutine uses the channel selected at tap time.
                    val targetChannel = channel
                    scope.launch {
                        sendCode(
                            channel = targetChannel,
                            account = account,
                            registerCooldown = { cooldownSeconds = it },
                            setError = { errorMessage = it },
                            setSending = { sending = it }
                        )
                    }
                }
            }
        }

        // Checks run in a fixed order and stop at the first failure. For example, a five-digit
        // code together with mismatched passwords reports only the code error.
        val onSubmit: () -> Unit = remember(triggerHaptic, focusManager, this, scope, shakeOffset) {
            {
                // Guards against re-entry while a submit is running. The button is also disabled
                // then, because canSubmit requires !submitting.
                if (!submitting) {
                    triggerHaptic()
                    // Clearing focus hides the keyboard before the message or spinner appears.
                    focusManager.clearFocus()
                    when {
                        !account.hasAnyChannel ->
                            errorMessage = "当前账号未绑定手机号或邮箱，请先绑定后再重置支付密码"
                        // The wording follows the channel currently selected: email when EMAIL,
                        // SMS text for any other channel.
                        code.length != 6 ->
                            errorMessage = if (channel == PayPassChannel.EMAIL) "请输入6位邮箱验证码" else "请输入6位短信验证码"
                        newPassword.length != PASSWORD_LENGTH ->
                            errorMessage = "请输入6位支付密码"
                        // The confirm field's length is not checked here, because the button is
                        // enabled only when canSubmit already requires six digits. Example: new
                        // 123456 and confirm 123465 shake the field, show the error and empty the
                        // confirm field. canSubmit then stays false until it is typed again.
                        newPassword != confirmPassword -> {
                            scope.launch { triggerShake(shakeOffset) }
                            errorMessage = "两次输入的密码不一致"
                            confirmPassword = ""
                        }
                        else -> {
                            // Set before launching to block repeats and to switch the button to
                            // its spinner. submit gets setSubmitting to clear it.
                            submitting = true
                            errorMessage = null
                            scope.launch {
                                submit(
                                    triggerHaptic = triggerHaptic,
                                    shakeOffset = shakeOffset,
                                    newPassword = newPassword,
                                    code = code,
                                    channel = channel,
                                    setSuccess = { successMessage = it },
                                    setError = { errorMessage = it },
                                    setSubmitting = { submitting = it }
                                )
                            }
                        }
                    }
                }
            }
        }

        // Recomputed on every recomposition. It drives whether the button is clickable, its
        // gradient and its label colour.
        val canSubmit = account.hasAnyChannel &&
            code.length == 6 &&
            newPassword.length == PASSWORD_LENGTH &&
            confirmPassword.length == PASSWORD_LENGTH &&
            !submitting

        // clearFocusOnTap on the root lets a tap outside the fields drop focus and close the
        // keyboard.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(focusManager),
            contentAlignment = Alignment.TopStart
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                TopBar()

                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .padding(top = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(
                        text = "通过短信或邮箱验证码重置您的支付密码",
                        color = TextTertiary,
                        fontSize = 14.sp
                    )

                    Spacer(modifier = Modifier.height(28.dp))

                    // Shown only after submit has passed a non-null message to setSuccess.
                    successMessage?.let { message ->
                        SuccessBanner(message)
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    // The toggle appears only when both channels are bound. With one channel,
                    // channel keeps its default value.
                    if (account.hasPhoneChannel && account.hasEmailChannel) {
                        PayPassChannelToggle(
                            selected = channel,
                            enabled = !sending,
                            onSelect = { next ->
                                if (next != channel) {
                                    // Switching empties the typed code and sets cooldownSeconds to
                                    // 0, so a code can be requested on the new channel at once.
                                    // Choosing the already selected channel changes nothing.
                                    channel = next
                                    code = ""
                                    cooldownSeconds = 0
                                    errorMessage = null
                                }
                            }
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    DeliveryHint(channel = channel, account = account)

                    Spacer(modifier = Modifier.height(20.dp))

                    // Input longer than six characters is dropped whole, not truncated, and
                    // shorter input is reduced to its digits. For example, "12a4" becomes "124",
                    // while pasting "1234567" leaves code unchanged.
                    SmsCodeRow(
                        code = code,
                        onCodeChange = { raw ->
                            if (raw.length <= 6) code = raw.filter { it.isDigit() }
                        },
                        countdown = cooldownSeconds,
                        isSending = sending,
                        onSendCode = onSendCode,
                        placeholder = if (channel == PayPassChannel.EMAIL) "邮箱验证码" else "短信验证码"
                    )

                    Spacer(modifier = Modifier.height(24.dp))

                    Text(
                        text = "新支付密码",
                        modifier = Modifier.align(Alignment.Start),
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // Shakes horizontally when the two passwords don't match
                    Box(
                        modifier = Modifier.offset { IntOffset(shakeOffset.value.roundToInt(), 0) }
                    ) {
                        // Only this field moves during a shake. The lambda form of offset reads
                        // shakeOffset.value in the placement phase, so each animation frame
                        // re-places this box without recomposing the form.
                        PasswordField(
                            digits = newPassword,
                            placeholder = "请输入6位新密码",
                            onValueChange = { raw ->
                                if (raw.length <= PASSWORD_LENGTH) {
                                    // Same rule as the code field: longer input is ignored and
                                    // non-digits are removed. Any edit also clears the current
                                    // error message.
                                    newPassword = raw.filter { it.isDigit() }
                                    errorMessage = null
                                }
                            },
                            focusNext = { },
                            autoFocus = true
                        )
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    Text(
                        text = "确认新密码",
                        modifier = Modifier.align(Alignment.Start),
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    // No autoFocus here, so only the new-password field takes focus when the page
                    // opens.
                    PasswordField(
                        digits = confirmPassword,
                        placeholder = "请再次输入新密码",
                        onValueChange = { raw ->
                            if (raw.length <= PASSWORD_LENGTH) {
                                confirmPassword = raw.filter { it.isDigit() }
                                errorMessage = null
                            }
                        },
                        focusNext = { }
                    )

                    // Placed between the fields and the button, and present only while
                    // errorMessage is non-null.
                    errorMessage?.let { msg ->
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = msg,
                            color = ErrorRed,
                            fontSize = 13.sp,
                            textAlign = androidx.compose.ui.text.style.TextAlign.Center
                        )
                    }

                    Spacer(modifier = Modifier.height(32.dp))

                    // The disabled fill is a vertical gradient of two identical greys because both
                    // branches of background must produce a Brush. It draws as a flat colour.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .clip(androidx.compose.foundation.shape.RoundedCornerShape(24.dp))
                            .background(
                                if (canSubmit) WalletBlueGradient
                                else androidx.compose.ui.graphics.Brush.verticalGradient(
                                    listOf(
                                        androidx.compose.ui.graphics.Color(0xFFD1D5DB),
                                        androidx.compose.ui.graphics.Color(0xFFD1D5DB)
                                    )
                                )
                            )
                            .clickable(
                                interactionSource = remember { MutableInteractionSource() },
                                indication = null,
                                enabled = canSubmit,
                                onClick = onSubmit
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // While submitting, canSubmit is false, so the spinner sits on the grey
                        // disabled fill.
                        if (submitting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = Color.White,
                                strokeWidth = 2.5.dp
                            )
                        } else {
                            Text(
                                text = "确认重置",
                                color = if (canSubmit) Color.White else Color(0xFF9CA3AF),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(40.dp))
                }
            }
        }
    }
}

/** Number of digits in the payment password. */
private const val PASSWORD_LENGTH = 6

/**
 * Used for the enabled submit button and for the send-code button when a send is possible.
 */
private val WalletBlueGradient = Brush.verticalGradient(
    colors = listOf(Color(0xFF4A8FEF), Color(0xFF8DBEFA)),
)

/**
 * Shared by the error text and by DeliveryHint's no-channel warning.
 */
private val ErrorRed = Color(0xFFEF4444)

private val SuccessGreen = Color(0xFF22C55E)

private val DotEmpty = Color(0xFFE5E7EB)

/**
 * Filled password dots use the same blue as the focused field border and the caret.
 */
private val DotFilled = WalletBlue

private val TextPrimary = Color(0xFF1F2937)

private val TextSecondary = Color(0xFF6B7280)

private val TextTertiary = Color(0xFF9CA3AF)

/** Titled top bar that matches the payment-password pages. */
@Composable
private fun TopBar() {
    // statusBarsPadding comes before background, so the white fill starts below the status bar
    // instead of under it.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .background(Color.White)
            .padding(horizontal = 4.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back arrow pops the current screen through AppNavigator and keeps no form state.
            IconButton(
                onClick = { AppNavigator.pop() },
                modifier = Modifier.size(40.dp),
            ) {
                Icon(
                    imageVector = Iconsax.Outline.arrowLeft,
                    contentDescription = "返回",
                    modifier = Modifier.size(22.dp),
                    tint = SettingsTheme.Text.title,
                )
            }
            Text(
                text = "找回支付密码",
                color = SettingsTheme.Text.title,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/** Hint explaining where the verification code is sent. */
@Composable
private fun DeliveryHint(channel: PayPassChannel, account: PayPassAccount) {
    // The no-channel case is checked first, so it wins whatever channel is selected. Any channel
    // other than EMAIL shows the phone text with the masked SMS target.
    val text = when {
        !account.hasAnyChannel -> "当前账号未绑定手机号或邮箱，请先绑定后再重置支付密码"
        channel == PayPassChannel.EMAIL ->
            "验证码将发送至邮箱 ${account.maskedTargetOf(PayPassChannel.EMAIL)}"
        else ->
            "验证码将发送至手机号 ${account.maskedTargetOf(PayPassChannel.SMS)}"
    }
    // True only when no channel is bound. It turns both the icon and the text red.
    val isError = !account.hasAnyChannel
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Iconsax.Outline.sms,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (isError) ErrorRed else TextTertiary,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = text,
            color = if (isError) ErrorRed else TextSecondary,
            fontSize = 13.sp,
        )
    }
}

/** The "验证码 + 获取验证码" row: code input with a send-code button. */
@Composable
private fun SmsCodeRow(
    code: String,
    onCodeChange: (String) -> Unit,
    countdown: Int,
    isSending: Boolean,
    onSendCode: () -> Unit,
    placeholder: String,
) {
    // The input Box takes weight 1f, the width left over after the fixed 100dp button and the 12dp
    // gap.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Code Input
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, Color(0xFFE5E7EB), RoundedCornerShape(12.dp))
                .background(Color.White),
            contentAlignment = Alignment.CenterStart,
        ) {
            // The placeholder is drawn under the text field only while code is empty. Both use
            // 14dp horizontal padding, so the caret starts where the placeholder text begins.
            if (code.isEmpty()) {
                Text(
                    placeholder,
                    modifier = Modifier.padding(horizontal = 14.dp),
                    color = TextTertiary,
                    fontSize = 14.sp,
                )
            }
            // No length or digit limit is applied here. onCodeChange from Content enforces both.
            BasicTextField(
                value = code,
                onValueChange = onCodeChange,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 14.dp)
                    .registerImeTapRegion(),
                textStyle = TextStyle(
                    color = TextPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 6.sp,
                ),
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Number,
                ),
                singleLine = true,
                cursorBrush = SolidColor(WalletBlue),
            )
        }
        Spacer(Modifier.width(12.dp))

        // Send Code Button
        val isEnabled = countdown == 0 && !isSending
        // The blue gradient shows only when a send is possible. During a countdown or a send the
        // button is grey.
        Box(
            modifier = Modifier
                .width(100.dp)
                .height(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .then(
                    if (countdown <= 0 && !isSending) Modifier.background(WalletBlueGradient)
                    else Modifier.background(Color(0xFFF3F4F6))
                )
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = isEnabled,
                ) { onSendCode() },
            contentAlignment = Alignment.Center,
        ) {
            // While a send is running, the spinner replaces the label, whatever the countdown
            // value.
            if (isSending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = WalletBlue,
                    strokeWidth = 2.dp,
                )
            } else {
                // For example, countdown 45 shows "45s" in grey text, and at 0 the white request
                // label returns.
                Text(
                    text = if (countdown > 0) "${countdown}s" else "获取验证码",
                    color = if (countdown > 0) TextTertiary else Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}

/**
 * Custom 6-digit PIN input — a box of digit dots backed by a hidden BasicTextField.
 * Auto-focuses on appearance when [autoFocus]. Calls [focusNext] when length reaches 6.
 */
@Composable
private fun PasswordField(
    digits: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    focusNext: () -> Unit,
    autoFocus: Boolean = false,
) {
    // Written only by onFocusChanged on the hidden text field below. That field holds the focus,
    // never the visible box, and this flag switches the box between its focused and unfocused
    // styles.
    var isRowFocused by remember { mutableStateOf(false) }
    // Attached to the hidden field. Both the box click and the autoFocus effect request focus
    // through it. The hidden field calls focusNext after onValueChange whenever the raw new value
    // has exactly six characters, before any filtering the caller applies.
    val focusRequester = remember { FocusRequester() }

    // Focused: 2dp blue border on a pale blue fill. Unfocused: 1dp grey border on white.
    val borderColor = if (isRowFocused) WalletBlue else Color(0xFFE5E7EB)
    val borderWidth = if (isRowFocused) 2.dp else 1.dp
    val bgColor = if (isRowFocused) Color(0xFFF0F5FF) else Color.White
    val interactionSource = remember { MutableInteractionSource() }

    // Visual layer
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(borderWidth, borderColor, RoundedCornerShape(12.dp))
            .background(bgColor, RoundedCornerShape(12.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
            ) {
                // A tap on the visible box moves focus to the hidden field, which opens the
                // numeric password keyboard.
                focusRequester.requestFocus()
            },
        contentAlignment = Alignment.Center,
    ) {
        // The placeholder shows until the first digit arrives. After that, a row of six dots
        // replaces it.
        if (digits.isEmpty()) {
            Text(
                text = placeholder,
                color = TextTertiary,
                fontSize = 14.sp,
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The number of filled dots equals digits.length. For example, "123" gives three
                // filled dots followed by three empty ones.
                repeat(PASSWORD_LENGTH) { index ->
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(if (index < digits.length) DotFilled else DotEmpty),
                    )
                }
            }
        }
    }

    // Hidden IME input — 1dp tall, with transparent text and cursor
    BasicTextField(
        value = digits,
        onValueChange = { value ->
            onValueChange(value)
            if (value.length == PASSWORD_LENGTH) focusNext()
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { isRowFocused = it.isFocused }
            .registerImeTapRegion(),
        textStyle = TextStyle(color = Color.Transparent),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = { innerTextField -> innerTextField() },
    )

    // Auto-focus on first composition
    LaunchedEffect(Unit) {
        // The Unit key runs this once when the field enters composition, not on every
        // recomposition, so the keyboard opens as soon as the field marked autoFocus (the new
        // password) appears.
        if (autoFocus) focusRequester.requestFocus()
    }
}

/** Success banner shown after a successful reset. */
@Composable
private fun SuccessBanner(message: String) {
    // The green tint is SuccessGreen at 8% alpha behind solid green icon and text.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SuccessGreen.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector = Iconsax.Outline.tickCircle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SuccessGreen,
        )
        Spacer(Modifier.width(8.dp))
        // Shows whatever message submit passed to setSuccess in Content.
        Text(
            text = message,
            color = SuccessGreen,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
