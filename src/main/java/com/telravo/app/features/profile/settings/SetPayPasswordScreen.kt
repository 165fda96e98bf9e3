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

class SetPayPasswordScreen(
    private val account: PayPassAccount,
) : Screen {
    @Composable
    override fun Content() {
        val scope = rememberCoroutineScope()
        val haptic = LocalHapticTrigger.current
        val focusManager = LocalFocusManager.current

        // Only the first composition reads account.defaultChannel; later changes come from the
        // toggle.
        var channel by remember { mutableStateOf(account.defaultChannel) }
        var smsCode by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var confirmPassword by remember { mutableStateOf("") }
        var countdown by remember { mutableIntStateOf(0) }
        var codeSending by remember { mutableStateOf(false) }
        var submitting by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }
        var success by remember { mutableStateOf<String?>(null) }
        val shake = remember { Animatable(0f) }
        val interactionSource = remember { MutableInteractionSource() }

        // Keyed on countdown, so every change cancels the running effect and starts a new one with
        // the new value; setting countdown to 0 elsewhere stops any tick in progress.
        LaunchedEffect(countdown) {
            runCountdown(countdown, { countdown = it })
        }

        // The button below is enabled only while this holds, so handleSubmit runs only once all
        // three fields have exactly 6 characters.
        val canSubmit = account.hasAnyChannel &&
            smsCode.length == 6 && password.length == 6 &&
            confirmPassword.length == 6 && !submitting

        fun handleSendCode() {
            if (!account.hasAnyChannel) {
                error = "\u5f53\u524d\u8d26\u53f7\u672a\u7ed1\u5b9a\u624b\u673a\u53f7\u6216\u90ae\u7bb1\uff0c\u8bf7\u5148\u7ed1\u5b9a\u540e\u518d\u8bbe\u7f6e\u652f\u4ed8\u5bc6\u7801"
                return
            }
            // Ignore taps while a countdown is running or a send is in flight, so one tap sends at
            // most one request.
            if (countdown != 0 || codeSending) return
            codeSending = true
            error = null
            // Read the channel before launching so the request goes to the channel shown at tap
            // time. The toggle is also disabled while codeSending is true.
            val target = channel
            scope.launch {
                sendVerificationCode(target, this@SetPayPasswordScreen, onChannelChange = { channel = it }, onCountdown = { countdown = it }, onCodeChange = { smsCode = it }, onError = { error = it }, onSending = { codeSending = it })
            }
        }

        fun handleSubmit() {
            // Guards against a second tap landing before recomposition disables the button.
            // submitting is set before the launch below.
            if (submitting) return
            haptic()
            focusManager.clearFocus()
            // Checks run in order and only the first failure is reported. The mismatch check comes
            // after the length checks, so it only compares two 6-digit entries.
            when {
                !account.hasAnyChannel -> error = "\u5f53\u524d\u8d26\u53f7\u672a\u7ed1\u5b9a\u624b\u673a\u53f7\u6216\u90ae\u7bb1\uff0c\u8bf7\u5148\u7ed1\u5b9a\u540e\u518d\u8bbe\u7f6e\u652f\u4ed8\u5bc6\u7801"
                smsCode.length != 6 -> error = if (channel == PayPassChannel.EMAIL) "\u8bf7\u8f93\u51656\u4f4d\u90ae\u7bb1\u9a8c\u8bc1\u7801" else "\u8bf7\u8f93\u51656\u4f4d\u77ed\u4fe1\u9a8c\u8bc1\u7801"
                password.length != 6 -> error = "\u8bf7\u8f93\u51656\u4f4d\u652f\u4ed8\u5bc6\u7801"
                // Only the confirmation is cleared, so the user re-enters just that field.
                password != confirmPassword -> {
                    scope.launch { playShake(shake) }
                    error = "\u4e24\u6b21\u8f93\u5165\u7684\u5bc6\u7801\u4e0d\u4e00\u81f4"
                    confirmPassword = ""
                }
                else -> {
                    // Set before launching so a repeat call returns at the guard above.
                    submitting = true
                    error = null
                    scope.launch {
                        submitPayPassword(
                            haptic, shake, channel, smsCode, password,
                            { password = it }, { smsCode = it }, { success = it }, { error = it }, { submitting = it },
                        )
                    }
                }
            }
        }

        fun handleChannelChange(next: PayPassChannel) {
            // Switching channel drops the entered code and resets the countdown, which restarts
            // the effect keyed on it. Choosing the current channel changes nothing.
            if (next != channel) { channel = next; smsCode = ""; countdown = 0; error = null }
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(focusManager),
        ) {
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

                    success?.let {
                        SuccessBanner(it)
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    // The toggle appears only when both channels exist. Otherwise channel keeps
                    // its initial value.
                    if (account.hasPhoneChannel && account.hasEmailChannel) {
                        PayPassChannelToggle(
                            current = channel,
                            onChanged = { handleChannelChange(it) },
                            enabled = !codeSending,
                        )
                        Spacer(modifier = Modifier.height(16.dp))
                    }
                    DeliveryHint(channel, account)
                    Spacer(modifier = Modifier.height(20.dp))
                    SmsCodeRow(
                        code = smsCode,
                        onCodeChange = { if (it.length <= 6) smsCode = it.filter(Char::isDigit) },
                        countdown = countdown,
                        sending = codeSending,
                        onSend = ::handleSendCode,
                        placeholder = if (channel == PayPassChannel.EMAIL) "\u90ae\u7bb1\u9a8c\u8bc1\u7801" else "\u77ed\u4fe1\u9a8c\u8bc1\u7801",
                    )
                    Spacer(modifier = Modifier.height(24.dp))
                    Text("\u652f\u4ed8\u5bc6\u7801", modifier = Modifier.align(Alignment.Start), color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.height(10.dp))
                    // Horizontal offset driven by the shake animation on password mismatch.
                    Box(modifier = Modifier.offset { IntOffset(shake.value.roundToInt(), 0) }) {
                        // Same rule as the code field, and each accepted edit also clears the
                        // current error.
                        PasswordField(password, "\u8bf7\u8f93\u51656\u4f4d\u5bc6\u7801", { if (it.length <= 6) { password = it.filter(Char::isDigit); error = null } }, { })
                    }
                    Spacer(modifier = Modifier.height(20.dp))
                    Text("\u786e\u8ba4\u5bc6\u7801", modifier = Modifier.align(Alignment.Start), color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    Spacer(modifier = Modifier.height(10.dp))
                    PasswordField(confirmPassword, "\u8bf7\u518d\u6b21\u8f93\u5165\u5bc6\u7801", { if (it.length <= 6) { confirmPassword = it.filter(Char::isDigit); error = null } }, { })
                    error?.let { Spacer(modifier = Modifier.height(16.dp)); Text(it, color = ErrorRed, fontSize = 13.sp, textAlign = TextAlign.Center) }
                    Spacer(modifier = Modifier.height(32.dp))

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
                        // The spinner replaces the label while submitting, and the button stays
                        // disabled because canSubmit is false.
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
