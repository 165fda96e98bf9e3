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

/**
 * 重置支付密码页。
 */
class ResetPayPasswordScreen(
    private val account: PayPassAccount
) : Screen {

    @Composable
    override fun Content() {
        val scope = rememberCoroutineScope()
        val triggerHaptic = LocalHapticTrigger.current
        val focusManager = LocalFocusManager.current

        var channel by remember { mutableStateOf(account.defaultChannel) }
        var code by remember { mutableStateOf("") }
        var newPassword by remember { mutableStateOf("") }
        var confirmPassword by remember { mutableStateOf("") }
        var cooldownSeconds by remember { mutableIntStateOf(0) }
        var sending by remember { mutableStateOf(false) }
        var submitting by remember { mutableStateOf(false) }
        var errorMessage by remember { mutableStateOf<String?>(null) }
        var successMessage by remember { mutableStateOf<String?>(null) }

        val shakeOffset = remember { Animatable(0f) }

        // Keyed on the value, so every write restarts the effect with the new count; resetting it
        // to 0 on a channel switch also cancels any countdown already running.
        LaunchedEffect(cooldownSeconds) {
            tickCountdown(cooldownSeconds) { cooldownSeconds = it }
        }

        // Remembered lambdas still see current field values because the delegated vars read their
        // MutableState on each call.
        val onSendCode: () -> Unit = remember(this, scope) {
            {
                if (!account.hasAnyChannel) {
                    errorMessage = "当前账号未绑定手机号或邮箱，请先绑定后再重置支付密码"
                } else if (cooldownSeconds == 0 && !sending) {
                    sending = true
                    errorMessage = null
                    // Pins the channel at tap time so the coroutine sends to the channel the user
                    // saw, whatever the state holds later.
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

        // Same as onSendCode: remembered once per key set, but it reads live state on each call.
        val onSubmit: () -> Unit = remember(triggerHaptic, focusManager, this, scope, shakeOffset) {
            {
                // The button is also disabled while submitting, but this guard covers taps that
                // arrive before recomposition applies that.
                if (!submitting) {
                    triggerHaptic()
                    focusManager.clearFocus()
                    // Checks run in this order and only the first failure is shown. Confirmation
                    // length is not checked here because canSubmit already requires it.
                    when {
                        !account.hasAnyChannel ->
                            errorMessage = "当前账号未绑定手机号或邮箱，请先绑定后再重置支付密码"
                        code.length != 6 ->
                            errorMessage = if (channel == PayPassChannel.EMAIL) "请输入6位邮箱验证码" else "请输入6位短信验证码"
                        newPassword.length != 6 ->
                            errorMessage = "请输入6位支付密码"
                        // Only the confirmation is cleared, so the user retypes one field. The
                        // shake runs in its own coroutine and does not delay the message.
                        newPassword != confirmPassword -> {
                            scope.launch { shake(shakeOffset) }
                            errorMessage = "两次输入的密码不一致"
                            confirmPassword = ""
                        }
                        else -> {
                            // Set before launching so any further tap is rejected by the guard
                            // above.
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

        // Does not require the two passwords to match. A mismatch is left to onSubmit so it can
        // show the shake and error.
        val canSubmit = account.hasAnyChannel &&
            code.length == 6 &&
            newPassword.length == 6 &&
            confirmPassword.length == 6 &&
            !submitting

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

                    successMessage?.let { message ->
                        SuccessBanner(message)
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    // The toggle only appears when both channels are bound. Otherwise channel
                    // stays at account.defaultChannel.
                    if (account.hasPhoneChannel && account.hasEmailChannel) {
                        PayPassChannelToggle(
                            value = channel,
                            enabled = !sending,
                            onValueChange = { next ->
                                if (next != channel) {
                                    channel = next
                                    code = ""
                                    cooldownSeconds = 0
                                    errorMessage = null
                                }
                            }
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    // Follows the current channel, so it changes as soon as the toggle flips.
                    DeliveryHint(channel = channel, account = account)

                    Spacer(modifier = Modifier.height(20.dp))

                    SmsCodeRow(
                        code = code,
                        onCodeChange = { raw ->
                            if (raw.length <= 6) code = raw.filter { it.isDigit() }
                        },
                        cooldownSeconds = cooldownSeconds,
                        sending = sending,
                        onSendClick = onSendCode,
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
                        // Same rule as the code field: over 6 chars is dropped, then non-digits
                        // are removed. Any edit clears the error.
                        PasswordField(
                            value = newPassword,
                            placeholder = "请输入6位新密码",
                            onValueChange = { raw ->
                                if (raw.length <= 6) {
                                    newPassword = raw.filter { it.isDigit() }
                                    errorMessage = null
                                }
                            },
                            onSubmit = { }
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
                    // Not wrapped in the shake offset, so only the new-password field moves on a
                    // mismatch.
                    PasswordField(
                        value = confirmPassword,
                        placeholder = "请再次输入新密码",
                        onValueChange = { raw ->
                            if (raw.length <= 6) {
                                confirmPassword = raw.filter { it.isDigit() }
                                errorMessage = null
                            }
                        },
                        onSubmit = { }
                    )

                    // Only one error shows at a time. Sending, submitting and typing all replace
                    // or clear it.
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

                    // The disabled state passes one grey twice to a gradient because background
                    // here takes a Brush; the result is a flat fill.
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
                        // The spinner replaces the label, so the button keeps its 48dp height
                        // while a request is pending.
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
