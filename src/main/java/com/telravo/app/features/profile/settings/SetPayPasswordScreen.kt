/*
 * A Compose screen where the user sets a six-digit payment password after entering a verification
 * code sent by SMS or email. Content keeps all form state in remembered holders. Three local
 * handlers validate input on the spot and then launch coroutines that call sendVerificationCode
 * and submitPayPassword, passing them setter lambdas so that results flow back into that state.
 * Most private composables below only draw what they are given and report input through callbacks.
 * PasswordField also tracks its own focus and hides a real text field behind dot indicators. A
 * countdown value drives both the send button's enabled state and a LaunchedEffect that calls
 * tickCountdown again on every change.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.util.LocalHapticTrigger
import kotlinx.coroutines.launch
import kotlin.math.roundToInt
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Immutable
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.arrowLeft
import io.github.rabehx.iconsax.outline.mobile
import io.github.rabehx.iconsax.outline.sms
import io.github.rabehx.iconsax.outline.tickCircle
import kotlinx.coroutines.delay

/**
 * A Voyager screen. account is only read here, and it decides which delivery channels are offered
 * and whether sending or submitting can happen at all.
 */
class SetPayPasswordScreen(
    internal val account: PayPassAccount,
) : Screen {
    /**
     * Each remembered value below survives recomposition but not leaving the screen, so reopening
     * it starts with an empty form on the account's default channel.
     */
    @Composable
    override fun Content() {
        val scope = rememberCoroutineScope()
        val haptic = LocalHapticTrigger.current
        val focusManager = LocalFocusManager.current

        // Only handleChannelChange or the onChannelChange setter handed to sendVerificationCode
        // changes channel after its initial value.
        var channel by remember { mutableStateOf(account.defaultChannel) }
        var smsCode by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var confirmPassword by remember { mutableStateOf("") }
        // A countdown of 0 means a code may be requested; a positive value disables the send
        // button and is shown on it as seconds.
        var countdown by remember { mutableIntStateOf(0) }
        // codeSending and submitting are in-flight flags; the handlers check them so a second send
        // or submit is not launched while one is running.
        var codeSending by remember { mutableStateOf(false) }
        var submitting by remember { mutableStateOf(false) }
        // error and success hold the texts shown under the fields and in the banner; null hides
        // each one.
        var error by remember { mutableStateOf<String?>(null) }
        var success by remember { mutableStateOf<String?>(null) }
        // Holds the horizontal pixel offset that triggerShake animates and the password box
        // applies through Modifier.offset.
        val shake = remember { Animatable(0f) }
        // Shared with the submit button's clickable, which passes indication = null, so the button
        // shows no ripple.
        val interactionSource = remember { MutableInteractionSource() }

        // Keyed on countdown, so each new value cancels the running effect and calls tickCountdown
        // with that value and a setter into the state; any write through that setter re-keys the
        // effect and starts a fresh call.
        LaunchedEffect(countdown) {
            tickCountdown(countdown, { countdown = it })
        }

        // Checks lengths only, not that the two passwords match. For example, code "123456",
        // password "111111" and confirm "222222" give true, so the button enables and the tap
        // lands in handleSubmit's mismatch branch.
        val canSubmit = account.hasAnyChannel &&
            smsCode.length == 6 && password.length == PASSWORD_LENGTH &&
            confirmPassword.length == PASSWORD_LENGTH && !submitting

        // With no bound channel, nothing is sent; the same message DeliveryHint explains is placed
        // in error instead.
        fun handleSendCode() {
            if (!account.hasAnyChannel) {
                error = "\u5f53\u524d\u8d26\u53f7\u672a\u7ed1\u5b9a\u624b\u673a\u53f7\u6216\u90ae\u7bb1\uff0c\u8bf7\u5148\u7ed1\u5b9a\u540e\u518d\u8bbe\u7f6e\u652f\u4ed8\u5bc6\u7801"
                return
            }
            // Ignores taps while a countdown runs or a request is in flight. codeSending is set
            // before launching, so a second tap that arrives before the coroutine starts already
            // hits this guard.
            if (countdown != 0 || codeSending) return
            codeSending = true
            error = null
            // Copies channel at tap time, so the request uses the channel shown when the user
            // tapped even if channel changes before the coroutine body runs.
            val target = channel
            // sendVerificationCode gets this screen and one setter for each piece of state it may
            // update: channel, countdown, code, error and the sending flag. It never touches the
            // state holders directly.
            scope.launch {
                sendVerificationCode(target, this@SetPayPasswordScreen, onChannelChange = { channel = it }, onCountdown = { countdown = it }, onCodeChange = { smsCode = it }, onError = { error = it }, onSending = { codeSending = it })
            }
        }

        // Checks run in priority order and stop at the first failure, so only one message shows at
        // a time: no channel, then code length, then password length, then mismatch.
        fun handleSubmit() {
            if (submitting) return
            // Haptic feedback and focus clearing run before validation, so a rejected tap still
            // gives feedback and moves focus off the fields.
            haptic()
            focusManager.clearFocus()
            when {
                !account.hasAnyChannel -> error = "\u5f53\u524d\u8d26\u53f7\u672a\u7ed1\u5b9a\u624b\u673a\u53f7\u6216\u90ae\u7bb1\uff0c\u8bf7\u5148\u7ed1\u5b9a\u540e\u518d\u8bbe\u7f6e\u652f\u4ed8\u5bc6\u7801"
                // The code-length message is chosen by channel so it names the medium the code was
                // sent through.
                smsCode.length != 6 -> error = if (channel == PayPassChannel.EMAIL) "\u8bf7\u8f93\u51656\u4f4d\u90ae\u7bb1\u9a8c\u8bc1\u7801" else "\u8bf7\u8f93\u51656\u4f4d\u77ed\u4fe1\u9a8c\u8bc1\u7801"
                password.length != PASSWORD_LENGTH -> error = "\u8bf7\u8f93\u51656\u4f4d\u652f\u4ed8\u5bc6\u7801"
                // On a mismatch the shake runs in its own coroutine while the error shows. Only
                // the confirmation is cleared, so the user retypes just that field.
                password != confirmPassword -> {
                    scope.launch { triggerShake(shake) }
                    error = "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4"
                    confirmPassword = ""
                }
                else -> {
                    // submitting is set before launching, so both the guard at the top of
                    // handleSubmit and canSubmit reject further taps while the request runs; the
                    // button also turns grey.
                    submitting = true
                    error = null
                    scope.launch {
                        // Receives the current channel, code and password by value, then setters
                        // for password, code, success, error and submitting. The lambdas are
                        // positional, so their order must match submitPayPassword's parameters.
                        submitPayPassword(
                            haptic, shake, channel, smsCode, password,
                            { password = it }, { smsCode = it }, { success = it }, { error = it }, { submitting = it },
                        )
                    }
                }
            }
        }

        // Only a real switch resets anything. The code is cleared because it belonged to the other
        // channel, and setting countdown to 0 re-keys the LaunchedEffect and re-enables the send
        // button at once.
        fun handleChannelChange(next: PayPassChannel) {
            if (next != channel) { channel = next; smsCode = ""; countdown = 0; error = null }
        }

        // clearFocusOnTap on the outer box lets a tap on empty space take focus off the input
        // fields.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(focusManager),
        ) {
            // The form scrolls so its lower fields and the button stay reachable on short screens.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
            ) {
                TopBar()
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 24.dp)
                        .padding(top = 24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        "\u4e3a\u4fdd\u969c\u8d44\u91d1\u5b89\u5168\uff0c\u8bf7\u5148\u8bbe\u7f6e\u652f\u4ed8\u5bc6\u7801",
                        color = TextTertiary,
                        fontSize = 14.sp,
                    )
                    Spacer(modifier = Modifier.height(28.dp))

                    // The banner and its spacer sit inside let, so no gap is left when success is
                    // null.
                    success?.let {
                        SuccessBanner(it)
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    // The toggle appears only when both phone and email are bound; otherwise
                    // channel keeps its default. It is disabled while codeSending, so the channel
                    // cannot change mid-request.
                    if (account.hasPhoneChannel && account.hasEmailChannel) {
                        PayPassChannelToggle(
                            selected = channel,
                            onSelect = { handleChannelChange(it) },
                            enabled = !codeSending,
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    // The hint reads the same channel as the placeholder and the error texts, so
                    // all three always name the same medium.
                    DeliveryHint(channel, account)
                    Spacer(modifier = Modifier.height(20.dp))
                    // The length check runs on the raw input before non-digits are removed. For
                    // example, "12a4" passes and is stored as "124", while an input of seven
                    // characters is ignored and the field keeps its old value.
                    SmsCodeRow(
                        code = smsCode,
                        onCodeChange = { if (it.length <= 6) smsCode = it.filter(Char::isDigit) },
                        countdown = countdown,
                        isSending = codeSending,
                        onSendCode = ::handleSendCode,
                        placeholder = if (channel == PayPassChannel.EMAIL) "\u90ae\u7bb1\u9a8c\u8bc1\u7801" else "\u77ed\u4fe1\u9a8c\u8bc1\u7801",
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Text("\u652f\u4ed8\u5bc6\u7801", modifier = Modifier.align(Alignment.Start), color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.height(10.dp))
                    // Horizontal offset driven by the shake animation on password mismatch.
                    Box(modifier = Modifier.offset { IntOffset(shake.value.roundToInt(), 0) }) {
                        // Same filter as the code field, and it also clears error so a stale
                        // message disappears as the user types. focusNext is empty, so reaching
                        // six digits moves focus nowhere. autoFocus makes this field ask for focus
                        // on entry.
                        PasswordField(password, "\u8bf7\u8f93\u51656\u4f4d\u5bc6\u7801", { if (it.length <= PASSWORD_LENGTH) { password = it.filter(Char::isDigit); error = null } }, { }, autoFocus = true)
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                    Text("\u786e\u8ba4\u5bc6\u7801", modifier = Modifier.align(Alignment.Start), color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.height(10.dp))
                    // The confirmation field has no autoFocus, so only the password above takes
                    // focus when the screen opens.
                    PasswordField(confirmPassword, "\u8bf7\u518d\u6b21\u8f93\u5165\u5bc6\u7801", { if (it.length <= PASSWORD_LENGTH) { confirmPassword = it.filter(Char::isDigit); error = null } }, { })
                    // The spacer is emitted only along with the error text, so no room is reserved
                    // when there is no error.
                    error?.let { Spacer(modifier = Modifier.height(16.dp)); Text(it, color = ErrorRed, fontSize = 13.sp, textAlign = TextAlign.Center) }
                    Spacer(modifier = Modifier.height(32.dp))

                    // The grey state is a two-stop gradient of one colour, so background receives
                    // a Brush in both branches. The clickable is disabled unless canSubmit holds,
                    // so handleSubmit only runs once every field has its full length.
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .clip(RoundedCornerShape(24.dp))
                            // Flat grey background while the form is incomplete.
                            .background(if (canSubmit) WalletBlueGradient else Brush.verticalGradient(listOf(Color(0xFFD1D5DB), Color(0xFFD1D5DB))))
                            .clickable(interactionSource = interactionSource, indication = null, enabled = canSubmit) { handleSubmit() },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The spinner replaces the label while submitting; the button cannot be
                        // tapped then because canSubmit is false.
                        if (submitting) {
                            CircularProgressIndicator(Modifier.size(22.dp), color = Color.White, strokeWidth = 2.5.dp)
                        } else {
                            Text("\u786e\u8ba4\u8bbe\u7f6e", color = if (canSubmit) Color.White else Color(0xFF9CA3AF), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    Spacer(modifier = Modifier.height(40.dp))
                }
            }
        }
    }
}

/**
 * Used by canSubmit, the input filters, handleSubmit's checks and the dot count in PasswordField.
 * The six-digit code length is a separate literal and does not follow this constant.
 */
private const val PASSWORD_LENGTH = 6

private val WalletBlueGradient = Brush.verticalGradient(
    listOf(Color(0xFF4A8FEF), Color(0xFF8DBEFA))
)

private val ErrorRed = Color(0xFFEF4444)

private val SuccessGreen = Color(0xFF22C55E)

/**
 * Also used as the border colour of the code box and of the unfocused password box.
 */
private val DotEmpty = Color(0xFFE5E7EB)  // 输入框内空位点：灰

private val DotFilled = WalletBlue        // 输入后圆点：品牌蓝

private val TextPrimary = Color(0xFF1F2937)

private val TextSecondary = Color(0xFF6B7280)

private val TextTertiary = Color(0xFF9CA3AF)

/**
 * A white bar below the status bar, with a back button that pops the current screen through
 * AppNavigator.
 */
@Composable private fun TopBar() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .background(Color.White)
            .padding(4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                Icon(
                    Iconsax.Outline.arrowLeft,
                    contentDescription = null,
                    modifier = Modifier.size(20.dp),
                    tint = SettingsTheme.Text.title
                )
            }
            Text(
                text = "设置支付密码",
                color = SettingsTheme.Text.title,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/** 账号说明行：Tab 下方单行小字，颜色中性 + 未绑定时红色 */
@Composable private fun DeliveryHint(
    channel: PayPassChannel,
    account: PayPassAccount
) {
    // The unbound case is checked first, so it wins whatever channel is selected. Otherwise EMAIL
    // shows the masked email, and any other channel falls to the phone branch with the SMS target.
    val (icon, text, color) = when {
        !account.hasAnyChannel -> Triple(
            Iconsax.Outline.sms,
            "当前账号未绑定手机号或邮箱，请先绑定后再设置支付密码",
            ErrorRed
        )
        channel == PayPassChannel.EMAIL -> Triple(
            Iconsax.Outline.sms,
            "验证码将发送至邮箱 ${account.maskedTargetOf(PayPassChannel.EMAIL)}",
            TextSecondary
        )
        else -> Triple(
            Iconsax.Outline.mobile,
            "验证码将发送至手机号 ${account.maskedTargetOf(PayPassChannel.SMS)}",
            TextSecondary
        )
    }
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon is red when no channel is bound, matching the text. Otherwise it uses the
        // tertiary colour while the text uses the secondary one.
        Icon(
            icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = if (!account.hasAnyChannel) ErrorRed else TextTertiary
        )
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        Text(
            text = text,
            color = color,
            fontSize = 13.sp
        )
    }
}

/**
 * The caller owns code, countdown and the sending flag; this row only draws them and forwards
 * input and taps.
 */
@Composable private fun SmsCodeRow(
    code: String,
    onCodeChange: (String) -> Unit,
    countdown: Int,
    isSending: Boolean,
    onSendCode: () -> Unit,
    placeholder: String
) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .weight(1f)
                .height(48.dp)
                .clip(RoundedCornerShape(12.dp))
                .border(1.dp, DotEmpty, RoundedCornerShape(12.dp))
                .background(Color.White),
            contentAlignment = Alignment.CenterStart
        ) {
            // BasicTextField has no placeholder of its own, so one is drawn as a separate Text
            // under the field while the code is empty.
            if (code.isEmpty()) {
                Text(
                    placeholder,
                    color = TextTertiary,
                    fontSize = 14.sp,
                    modifier = Modifier.padding(horizontal = 14.dp)
                )
            }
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
                    letterSpacing = 6.sp
                ),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                cursorBrush = SolidColor(WalletBlue)
            )
        }
        androidx.compose.foundation.layout.Spacer(modifier = Modifier.width(12.dp))
        // The send button is tappable only with no countdown running and no request in flight.
        val isActive = countdown == 0 && !isSending
        // A remembered source for the send button's clickable, which also passes indication =
        // null, so no ripple shows.
        val mSource = remember { MutableInteractionSource() }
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
                    interactionSource = mSource,
                    indication = null,
                    enabled = isActive,
                    onClick = onSendCode
                ),
            contentAlignment = Alignment.Center
        ) {
            // While sending, a spinner is shown. Otherwise a running countdown shows as grey
            // seconds, and the idle state shows the request label in white on the gradient.
            if (isSending) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    color = WalletBlue,
                    strokeWidth = 2.dp
                )
            } else {
                Text(
                    if (countdown > 0) "${countdown}s" else "获取验证码",
                    color = if (countdown > 0) TextTertiary else Color.White,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium
                )
            }
        }
    }
}

/**
 * The visible box only draws dots. The real input is a transparent, 1 dp tall BasicTextField
 * emitted after the box, as its sibling in the caller's layout. Tapping the box sends focus to
 * that field through focusRequester. For example, digits "123" fill the first three of six dots.
 */
@Composable private fun PasswordField(
    digits: String,
    placeholder: String,
    onValueChange: (String) -> Unit,
    focusNext: () -> Unit,
    autoFocus: Boolean = false,
) {
    // Set by onFocusChanged on the hidden field; it controls the visible box's border width,
    // border colour and background.
    var focused by remember { mutableStateOf(false) }
    // Links the visible box's click and the autoFocus effect to the hidden field.
    val focusRequester = remember { FocusRequester() }
    val borderColor = if (focused) WalletBlue else DotEmpty  // 输入框描边：品牌蓝
    val bgColor = if (focused) Color(0xFFF0F5FF) else Color.White

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .border(if (focused) 2.dp else 1.dp, borderColor, RoundedCornerShape(12.dp))
            .background(bgColor, RoundedCornerShape(12.dp))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
            onClick = { focusRequester.requestFocus() }
        ),
        contentAlignment = Alignment.Center
    ) {
        // The digits themselves are never drawn. Once any are entered, all six dots show, and the
        // first digits.length of them are filled.
        if (digits.isEmpty()) {
            Text(placeholder, color = TextTertiary, fontSize = 14.sp)
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                repeat(PASSWORD_LENGTH) { index ->
                    Box(
                        modifier = Modifier
                            .size(12.dp)
                            .clip(CircleShape)
                            .background(if (index < digits.length) DotFilled else DotEmpty)
                    )
                }
            }
        }
    }

    // 隐藏输入
    BasicTextField(
        value = digits,
        onValueChange = {
            onValueChange(it)
            if (it.length == PASSWORD_LENGTH) focusNext()
        },
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .focusRequester(focusRequester)
            .onFocusChanged { focused = it.isFocused }
            .registerImeTapRegion(),
        textStyle = TextStyle(color = Color.Transparent),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        cursorBrush = SolidColor(Color.Transparent),
        decorationBox = { }
    )

    // Only the field marked autoFocus (the password, not its confirmation) asks for focus, once,
    // when it enters composition.
    LaunchedEffect(Unit) {
        if (autoFocus) focusRequester.requestFocus()
    }
}

/**
 * A tinted row with a tick icon and the message, all in the success green; the background uses
 * that green at 8% alpha.
 */
@Composable private fun SuccessBanner(message: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(SuccessGreen.copy(alpha = 0.08f))
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Iconsax.Outline.tickCircle,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = SuccessGreen
        )
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        Text(
            text = message,
            color = SuccessGreen,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
