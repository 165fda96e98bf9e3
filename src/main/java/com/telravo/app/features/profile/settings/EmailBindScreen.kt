/*
 * Shows a form for binding an email address to the account, or replacing the one already bound, in
 * two steps: request a code for the typed address, then submit the address with that code. The
 * screen model owns the saving flag, the code-sending flag, the resend countdown, an optional test
 * code and the current address, and this screen reads them as Compose state. The typed email and
 * code live only in local state and are passed to `sendCode` and `confirmBind` when the buttons
 * are pressed. Both buttons are enabled by predicates computed from that local state and the
 * model's flags.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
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
import io.github.rabehx.iconsax.outline.information
import io.github.rabehx.iconsax.outline.sms

/**
 * A Voyager `Screen` whose whole UI is built in `Content`, with the summary card split out into
 * `BindingHeroCard`.
 */
class EmailBindScreen : Screen {

    @Composable
    override fun Content() {
        // `rememberScreenModel` scopes the model to this screen, so its flags, countdown and test
        // code survive recomposition and are not rebuilt on every frame.
        val model = rememberScreenModel { EmailBindScreenModel() }
        // Each `collectAsState` turns a model flow into state, so every emission recomposes the
        // parts that read it; `countdown` alone drives both `canSend` and the send button's label.
        val saving by model.saving.collectAsState()
        val codeSending by model.codeSending.collectAsState()
        val countdown by model.countdown.collectAsState()
        val testCode by model.testVerifyCode.collectAsState()

        // Both are plain calls, not collected state, so they are re-read from the model on each
        // recomposition. A blank current address is what switches titles, labels and the card
        // styling into the "bind" wording instead of the "change" wording.
        val maskedEmail = model.maskedCurrentEmail()
        val isUnbound = model.currentEmail().isBlank()

        // Kept in `remember`, not in the model, so these inputs belong to this composition only;
        // the model sees them only when a button passes them in.
        var email by remember { mutableStateOf("") }
        var verifyCode by remember { mutableStateOf("") }
        val focusManager = LocalFocusManager.current

        // Pre-fill the code field when the model exposes a test verification code
        LaunchedEffect(testCode) {
            // Copied into a local first because `testCode` is a delegated property and cannot be
            // smart-cast. Empty or null values are ignored, so a blank emission never wipes a code
            // the user already typed.
            val code = testCode
            if (!code.isNullOrEmpty()) verifyCode = code
        }

        val canSend = email.contains("@") && email.length >= 6 && countdown == 0 && !codeSending
        // The submit rule uses the same email check, a code of at least 4 digits and no save in
        // progress. The code field caps input at 6, so only codes of 4 to 6 digits can be
        // submitted. The countdown is not part of this rule.
        val canSubmit = email.contains("@") && email.length >= 6 && verifyCode.length >= 4 && !saving

        // `imePadding` on the root shrinks the layout above the on-screen keyboard.
        // `clearFocusOnTap` gets the focus manager so focus can be dropped from the fields.
        Column(
            Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .imePadding()
                .clearFocusOnTap(focusManager)
        ) {
            // The top bar pads for the status bar itself because the page background is drawn edge
            // to edge.
            Row(
                Modifier.fillMaxWidth().background(SettingsTheme.TopBar.background).statusBarsPadding().padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
            ) {
                // Back only pops the navigator. Nothing typed here is saved or handed to the
                // model.
                IconButton(onClick = { AppNavigator.pop() }, Modifier.size(40.dp)) { Text("←", fontSize = 20.sp, color = SettingsTheme.TopBar.titleText) }
                Text(
                    text = if (!isUnbound) "更换邮箱" else "绑定邮箱",
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
                // This matches the 40dp back button so the weighted title is centred across the
                // whole bar, not just in the space to the right of the button.
                Spacer(Modifier.width(40.dp))
            }
            // A 1dp divider under the top bar.
            Box(Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.TopBar.border))

            // `weight(1f)` gives the scrolling body all the height left below the bar and divider.
            // The scroll lets the cards and tip stay reachable when `imePadding` shrinks the
            // space.
            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
                // Current binding
                BindingHeroCard(
                    maskedEmail = maskedEmail,
                    isUnbound = isUnbound
                )

                Spacer(Modifier.height(20.dp))

                // Step 1: email
                Box(
                    Modifier.fillMaxWidth().shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow).clip(RoundedCornerShape(12.dp)).background(SettingsTheme.Base.cardBackground).padding(20.dp)
                ) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(6.dp).clip(RoundedCornerShape(50)).background(SettingsTheme.PhoneChange.step1Label))
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "第一步",
                                fontSize = 11.sp, fontWeight = FontWeight.Medium, color = SettingsTheme.PhoneChange.step1Label,
                                modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(SettingsTheme.PhoneChange.step1LabelBg).padding(horizontal = 8.dp, vertical = 3.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(text = if (!isUnbound) "输入新邮箱" else "输入邮箱地址", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = SettingsTheme.Text.title)
                        }
                        Spacer(Modifier.height(14.dp))
                        OutlinedTextField(
                            value = email,
                            onValueChange = { email = it.filter { c -> c.code in 33..127 }.take(200) },
                            placeholder = { Text("邮箱地址") },
                            modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                            colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = SettingsTheme.Input.focusedBorder, unfocusedBorderColor = SettingsTheme.PhoneChange.inputUnfocusedBorder, unfocusedContainerColor = SettingsTheme.Input.containerBackground, focusedContainerColor = SettingsTheme.Input.containerBackground)
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))

                // Step 2: verify
                Box(
                    Modifier.fillMaxWidth().shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow).clip(RoundedCornerShape(12.dp)).background(SettingsTheme.Base.cardBackground).padding(20.dp)
                ) {
                    Column {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Box(Modifier.size(6.dp).clip(RoundedCornerShape(50)).background(SettingsTheme.PhoneChange.step2Label))
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "第二步",
                                fontSize = 11.sp, fontWeight = FontWeight.Medium, color = SettingsTheme.PhoneChange.step2Label,
                                modifier = Modifier.clip(RoundedCornerShape(4.dp)).background(SettingsTheme.PhoneChange.step2LabelBg).padding(horizontal = 8.dp, vertical = 3.dp)
                            )
                            Spacer(Modifier.width(8.dp))
                            Text("输入邮箱验证码", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = SettingsTheme.Text.title)
                        }
                        Spacer(Modifier.height(14.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The code field rejects the whole edit unless every character is a
                            // digit and the result is at most 6 long. So pasting "1234567" leaves
                            // the previous value unchanged instead of keeping the first six
                            // digits.
                            OutlinedTextField(
                                value = verifyCode,
                                onValueChange = { if (it.all { c -> c.isDigit() } && it.length <= 6) verifyCode = it },
                                placeholder = { Text("验证码") },
                                modifier = Modifier.weight(1f).registerImeTapRegion(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                                shape = RoundedCornerShape(10.dp),
                                colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = SettingsTheme.PhoneChange.step2FocusedBorder, unfocusedBorderColor = SettingsTheme.PhoneChange.inputUnfocusedBorder, unfocusedContainerColor = SettingsTheme.Input.containerBackground, focusedContainerColor = SettingsTheme.Input.containerBackground)
                            )
                            Spacer(Modifier.width(12.dp))
                            // Sends a request for the address as typed; the model's code-sending
                            // flag and countdown then disable this button until the countdown is
                            // back to 0.
                            Button(
                                onClick = { model.sendCode(email) },
                                modifier = Modifier.height(50.dp),
                                enabled = canSend,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = when { countdown > 0 -> SettingsTheme.PhoneChange.countdownBg; !canSend -> SettingsTheme.Input.unfocusedBorder; else -> SettingsTheme.Button.activeBackground },
                                    disabledContainerColor = SettingsTheme.Input.unfocusedBorder
                                )
                            ) {
                                // A running countdown takes priority over the sending state. So
                                // once the countdown has started, the button shows seconds such as
                                // "59s" even if the sending flag is still set.
                                when {
                                    countdown > 0 -> { Icon(Iconsax.Outline.sms, contentDescription = null, modifier = Modifier.size(16.dp), tint = SettingsTheme.PhoneChange.countdownText); Spacer(Modifier.width(6.dp)); Text("${countdown}s", fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = SettingsTheme.PhoneChange.countdownText) }
                                    codeSending -> Text("发送中…", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = SettingsTheme.PhoneChange.countdownText)
                                    else -> Text("获取验证码", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Color.White)
                                }
                            }
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))

                // The lambda passed to `confirmBind` is what leaves this screen. When, or whether,
                // it runs is decided inside the model, so on failure the user stays on the form
                // with their input intact.
                Button(
                    onClick = { model.confirmBind(email, verifyCode) { AppNavigator.pop() } },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = canSubmit,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = SettingsTheme.Button.activeBackground, disabledContainerColor = SettingsTheme.Button.disabledBackground)
                ) {
                    // The saving label wins over the bind/change labels, so the text changes as
                    // soon as the model's saving flag turns on.
                    Text(
                        text = when { saving -> "提交中…"; isUnbound -> "确认绑定"; else -> "确认更换" },
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White
                    )
                }

                Spacer(Modifier.height(16.dp))
                // A static note under the button; its text does not depend on any state.
                Box(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(SettingsTheme.PhoneChange.tipBackground).padding(14.dp)
                ) {
                    Row(verticalAlignment = Alignment.Top) {
                        Icon(Iconsax.Outline.information, contentDescription = null, modifier = Modifier.size(16.dp), tint = SettingsTheme.PhoneChange.tipIcon)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "绑定邮箱后可用邮箱 + 密码登录，忘记密码时也能通过邮箱验证码找回。一个邮箱只能绑定一个荟音账号。",
                            fontSize = 12.sp,
                            color = SettingsTheme.PhoneChange.tipText,
                            lineHeight = 18.sp
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
            }
        }
    }

    /**
     * Draws the summary card with a round gradient icon above whatever masked string the model
     * returns, including when no address is bound.
     */
    @Composable
    private fun BindingHeroCard(maskedEmail: String, isUnbound: Boolean) {
        Box(
            Modifier.fillMaxWidth().shadow(1.dp, RoundedCornerShape(16.dp), spotColor = SettingsTheme.Base.cardShadow).clip(RoundedCornerShape(16.dp)).background(SettingsTheme.Base.cardBackground).padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text("当前绑定邮箱", fontSize = 12.sp, color = SettingsTheme.Text.tertiary)
                Spacer(Modifier.height(12.dp))
                Box(
                    modifier = Modifier
                        .size(56.dp)
                        .clip(RoundedCornerShape(50))
                        .background(Brush.linearGradient(SettingsTheme.PhoneChange.currentPhoneGradient)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Iconsax.Outline.sms, contentDescription = null, modifier = Modifier.size(28.dp), tint = Color.White)
                }
                Spacer(Modifier.height(12.dp))
                // A bound address is drawn larger and with extra letter spacing; the unbound case
                // uses 16sp and no spacing.
                Text(
                    text = maskedEmail,
                    fontSize = if (!isUnbound) 18.sp else 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = SettingsTheme.Text.title,
                    letterSpacing = if (!isUnbound) 0.5.sp else 0.sp
                )
            }
        }
    }
}
