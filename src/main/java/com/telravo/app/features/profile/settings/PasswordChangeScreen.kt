/*
 * Renders a two-step password change form. First the user requests a verification code, then types
 * a new password twice and submits it together with that code. Progress state lives in
 * PasswordChangeScreenModel: its saving, code-sending, countdown and test-code flows are collected
 * as Compose state, while the three text values are held locally with remember. On every
 * recomposition the screen recomputes, from both sources, whether sending and submitting are
 * allowed, so the buttons enable and relabel themselves as the flows change. Taps only call
 * sendCode or changePassword on the model, and the model's emitted state decides what is shown
 * next.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.arrowLeft
import io.github.rabehx.iconsax.outline.call
import io.github.rabehx.iconsax.outline.information
import io.github.rabehx.iconsax.outline.lock
import io.github.rabehx.iconsax.outline.sms

/**
 * Voyager screen with no constructor arguments; all of its per-instance state is created inside
 * Content.
 */
class PasswordChangeScreen : Screen {
    /**
     * Builds the whole UI in one composable. Each collected flow or remembered value read below
     * subscribes this function, so any change re-runs it and recomputes canSend, canSubmit and
     * mismatch.
     */
    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model tied to this screen across recompositions, so the
        // countdown and in-flight flags are not reset whenever the UI redraws.
        val model = rememberScreenModel { PasswordChangeScreenModel() }
        // collectAsState without an initial value is only available on a StateFlow, so these four
        // model members are StateFlows. Their current values seed the first frame before any new
        // emission arrives.
        val saving by model.saving.collectAsState()
        val codeSending by model.codeSending.collectAsState()
        val countdown by model.countdown.collectAsState()
        val testVerifyCode by model.testVerifyCode.collectAsState()
        // Handed to clearFocusOnTap on the root column below.
        val focusManager = LocalFocusManager.current

        // Holds the text of the verification-code field: it is bound to the first input, filtered
        // to digits there, and passed as the first argument of changePassword. It sits in remember
        // rather than in the model, so it is lost whenever Content leaves composition.
        var phone by remember { mutableStateOf("") }
        var newPassword by remember { mutableStateOf("") }
        var confirmPassword by remember { mutableStateOf("") }
        // A plain call rather than a collected flow, so the displayed value is re-read only when
        // some other state change triggers recomposition.
        val currentMaskedPhone = model.currentMaskedPhone()

        // Sending is allowed only when no countdown is running and no send is in flight. For
        // example, countdown 30 or codeSending true disables the button, and it re-enables once
        // the countdown is back at 0 and the send has finished.
        val canSend = countdown == 0 && !codeSending
        // Submit gate: the code needs at least 4 characters (the field caps it at 6), the new
        // password at least 6, both password fields must be identical, and no save may be running.
        // Code "1234" with "abc123"/"abc123" enables it; code "123", or a confirmation of "abc12",
        // keeps it disabled.
        val canSubmit = phone.length >= 4 && newPassword.length >= 6 && newPassword == confirmPassword && !saving
        // Reported only once the user starts typing the confirmation, so an empty confirm field
        // shows no error even though canSubmit is still false.
        val mismatch = confirmPassword.isNotEmpty() && confirmPassword != newPassword

        // Prefill the code field when a test verification code is provided
        LaunchedEffect(testVerifyCode) {
            // Copying the delegated state into a local val lets isNullOrEmpty smart-cast it. The
            // effect reruns whenever the model emits a different test code, and a non-empty one
            // replaces whatever the user had typed.
            val code = testVerifyCode
            // Assigned directly, so this value does not pass through the digit-only, six-character
            // filter in the field's onValueChange.
            if (!code.isNullOrEmpty()) phone = code
        }

        // imePadding shrinks the root's height by the keyboard, which keeps the weighted scroll
        // area below visible above it.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .imePadding()
                .clearFocusOnTap(focusManager),
        ) {
            // Top bar. statusBarsPadding comes after background, so the bar colour extends under
            // the status bar while its content sits below it.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back only pops the navigator; nothing on the model is reset here.
                IconButton(
                    onClick = { AppNavigator.pop() },
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(Iconsax.Outline.arrowLeft, contentDescription = null, tint = SettingsTheme.TopBar.titleText)
                }
                // weight(1f) gives the title all the width between the 40dp back button and the
                // 40dp spacer, which is what makes the centered text centered on the screen.
                Text(
                    "修改密码",
                    modifier = Modifier.weight(1f),
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // Balances the 40dp back button on the left; without it the centered title would
                // shift right by that width.
                Spacer(Modifier.width(40.dp))
            }
            // 1dp divider drawn under the top bar.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(SettingsTheme.TopBar.border),
            )

            // weight(1f) gives this column the height left below the bar and divider, which gives
            // verticalScroll a bounded viewport. Padding comes after verticalScroll, so the 16dp
            // inset scrolls together with the content.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
            ) {
                // Modifier order matters here. shadow precedes clip so the shadow falls outside
                // the rounded edge, and background follows clip so the fill takes the 16dp
                // corners.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(1.dp, RoundedCornerShape(16.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(16.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .padding(24.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("当前绑定手机号", fontSize = 12.sp, color = SettingsTheme.Text.tertiary)
                        Spacer(Modifier.height(12.dp))
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .clip(CircleShape)
                                .background(
                                    Brush.linearGradient(SettingsTheme.Password.currentPhoneGradient)
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                Iconsax.Outline.call,
                                contentDescription = null,
                                modifier = Modifier.size(28.dp),
                                tint = Color.White,
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        // Shows the model's string exactly as returned, with 1sp letter spacing.
                        Text(
                            currentMaskedPhone,
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Bold,
                            color = SettingsTheme.Text.title,
                            letterSpacing = 1.sp,
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))

                // Step-one card, using the same shadow, clip and background order as above but
                // with 12dp corners.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .padding(20.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // 6dp dot tinted with the same colour as the step label beside it.
                            Box(
                                Modifier.size(6.dp).clip(CircleShape).background(SettingsTheme.Password.step1Label),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "第一步",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(SettingsTheme.Password.step1LabelBg)
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                fontSize = 11.sp,
                                color = SettingsTheme.Password.step1Label,
                                fontWeight = FontWeight.Medium,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("获取验证码", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = SettingsTheme.Text.title)
                        }

                        Spacer(Modifier.height(14.dp))

                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The filter accepts or rejects each edit whole. Pasting "12a4" or
                            // "1234567" leaves the field unchanged rather than trimming it.
                            // KeyboardType.Phone only picks the keyboard layout; this check is
                            // what enforces digits.
                            OutlinedTextField(
                                value = phone,
                                onValueChange = { if (it.all(Char::isDigit) && it.length <= 6) phone = it },
                                modifier = Modifier.weight(1f).registerImeTapRegion(),
                                placeholder = {
                                    Text(
                                        "请输入验证码",
                                        color = SettingsTheme.Text.hintError,
                                        fontSize = SettingsTheme.Font.input,
                                    )
                                },
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                                singleLine = true,
                                shape = RoundedCornerShape(10.dp),
                                colors = OutlinedTextFieldDefaults.colors(
                                    focusedBorderColor = SettingsTheme.Input.focusedBorder,
                                    unfocusedBorderColor = SettingsTheme.Password.inputUnfocusedBorder,
                                    focusedContainerColor = SettingsTheme.Input.containerBackground,
                                    unfocusedContainerColor = SettingsTheme.Input.containerBackground,
                                ),
                            )

                            Spacer(Modifier.width(12.dp))

                            // The tap only asks the model to send. The model's codeSending and
                            // countdown flows then turn canSend false, which disables this button
                            // until the countdown ends.
                            Button(
                                onClick = { model.sendCode() },
                                modifier = Modifier.height(50.dp),
                                enabled = canSend,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = if (countdown > 0) SettingsTheme.Password.countdownBg else if (!canSend) SettingsTheme.Input.unfocusedBorder else SettingsTheme.Button.activeBackground,
                                    disabledContainerColor = SettingsTheme.Input.unfocusedBorder,
                                ),
                            ) {
                                // Label priority: a running countdown wins over the sending state,
                                // which wins over the default label. So countdown 42 shows "42s"
                                // even while codeSending is still true.
                                when {
                                    countdown > 0 -> {
                                        Icon(Iconsax.Outline.sms, contentDescription = null, modifier = Modifier.size(16.dp), tint = SettingsTheme.Password.countdownText)
                                        Spacer(Modifier.width(6.dp))
                                        Text("${countdown}s", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = SettingsTheme.Password.countdownText)
                                    }
                                    codeSending -> {
                                        Text("发送中…", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = SettingsTheme.Password.countdownText)
                                    }
                                    else -> {
                                        Icon(Iconsax.Outline.sms, contentDescription = null, modifier = Modifier.size(16.dp), tint = Color.White)
                                        Spacer(Modifier.width(6.dp))
                                        Text("获取验证码", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color.White)
                                    }
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Step-two card, laid out like step one with its own label colours.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                        .clip(RoundedCornerShape(12.dp))
                        .background(SettingsTheme.Base.cardBackground)
                        .padding(20.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(
                                Modifier.size(6.dp).clip(CircleShape).background(SettingsTheme.Password.step2Label),
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "第二步",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(4.dp))
                                    .background(SettingsTheme.Password.step2LabelBg)
                                    .padding(horizontal = 8.dp, vertical = 3.dp),
                                fontSize = 11.sp,
                                color = SettingsTheme.Password.step2Label,
                                fontWeight = FontWeight.Medium,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("设置新密码", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = SettingsTheme.Text.title)
                        }

                        Spacer(Modifier.height(14.dp))

                        // No filter is applied, so any characters are accepted.
                        // PasswordVisualTransformation masks only what is drawn; newPassword keeps
                        // the typed text.
                        OutlinedTextField(
                            value = newPassword,
                            onValueChange = { newPassword = it },
                            modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                            placeholder = { Text("请输入您的新密码", fontSize = SettingsTheme.Font.input, color = SettingsTheme.Text.hintError) },
                            leadingIcon = { Icon(Iconsax.Outline.lock, contentDescription = null, modifier = Modifier.size(18.dp), tint = SettingsTheme.Background.leadingIconMuted) },
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = SettingsTheme.Password.step2FocusedBorder,
                                unfocusedBorderColor = SettingsTheme.Password.inputUnfocusedBorder,
                                focusedContainerColor = SettingsTheme.Input.containerBackground,
                                unfocusedContainerColor = SettingsTheme.Input.containerBackground,
                            ),
                        )

                        Spacer(Modifier.height(14.dp))

                        // isError follows mismatch, so the border switches to error colours as
                        // soon as the confirmation differs, e.g. "abc" against "abc123", and
                        // returns to normal once the two fields match.
                        OutlinedTextField(
                            value = confirmPassword,
                            onValueChange = { confirmPassword = it },
                            modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                            placeholder = { Text("请再次输入您的新密码", fontSize = SettingsTheme.Font.input, color = SettingsTheme.Text.hintError) },
                            leadingIcon = { Icon(Iconsax.Outline.lock, contentDescription = null, modifier = Modifier.size(18.dp), tint = SettingsTheme.Background.leadingIconMuted) },
                            isError = mismatch,
                            visualTransformation = PasswordVisualTransformation(),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = SettingsTheme.Password.step2FocusedBorder,
                                unfocusedBorderColor = SettingsTheme.Password.inputUnfocusedBorder,
                                focusedContainerColor = SettingsTheme.Input.containerBackground,
                                unfocusedContainerColor = SettingsTheme.Input.containerBackground,
                            ),
                        )

                        // Shown under the same condition as the isError border, so both disappear
                        // together when the fields match or the confirmation is cleared.
                        if (mismatch) {
                            Spacer(Modifier.height(4.dp))
                            Text("两次密码输入不一致", fontSize = 12.sp, color = SettingsTheme.Password.errorText)
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))

                // Only the code and the new password reach the model. The confirmation is enforced
                // solely through canSubmit, so loosening that gate changes what can be submitted.
                Button(
                    onClick = { model.changePassword(phone, newPassword) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = canSubmit,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SettingsTheme.Button.activeBackground,
                        disabledContainerColor = SettingsTheme.Button.disabledBackground,
                    ),
                ) {
                    // saving drives both this label and canSubmit, so the in-progress text appears
                    // on a button that is disabled at the same time.
                    if (saving) Text("修改中…", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
                    else Text("确认修改", fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White)
                }

                Spacer(Modifier.height(16.dp))

                // Static hint card. Its text states the 6-character minimum, which mirrors the
                // newPassword.length check in canSubmit; change both together.
                Box(
                    modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(SettingsTheme.Password.tipBackground).padding(14.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Top alignment keeps the icon level with the first line when the long hint
                    // text wraps.
                    Row(verticalAlignment = Alignment.Top) {
                        Icon(Iconsax.Outline.information, contentDescription = null, modifier = Modifier.size(16.dp), tint = SettingsTheme.Password.tipIcon)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "修改密码后，请使用新密码登录。密码长度至少6位，建议使用字母、数字和特殊字符的组合以增强安全性。",
                            fontSize = 12.sp,
                            color = SettingsTheme.Password.tipText,
                            lineHeight = 18.sp,
                        )
                    }
                }
            }
        }
    }
}
