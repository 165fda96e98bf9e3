/*
 * Collects a phone number, a new password typed twice and an SMS code to finish an account started
 * through a third-party login, then sends them with the temporary token, account id and login type
 * given to the screen. Compose state holds the form, and two derived flags decide whether a code
 * can be sent and whether the form can be submitted. sendCode asks the service for a code and
 * starts a 60-second resend countdown. submit calls the setup service and chooses the next step
 * from the result type. A result that needs confirmation opens a dialog, and confirming it submits
 * again with the bind flag set.
 */
package com.telravo.app.features.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.core.service.AuthService
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.AppToast

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.call
import io.github.rabehx.iconsax.outline.lock
import io.github.rabehx.iconsax.outline.shield
import io.github.rabehx.iconsax.outline.tickCircle

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 第三方登录补全账号信息页。
 *
 * 字段含手机号 / 登录密码 / 确认密码 / 验证码。
 */
class ThirdPartySetupScreen(
    private val tempToken: String,
    private val accountId: String,
    private val loginType: AccountManager.LoginType
) : Screen {

    /**
     * Builds the whole form. All state lives in remember, so it persists across recompositions but
     * is not saved across configuration changes.
     */
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        // Coroutines for the network calls and the countdown are launched in this scope, so they
        // are cancelled when the screen leaves the composition.
        val scope = rememberCoroutineScope()

        var phone by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var confirmPassword by remember { mutableStateOf("") }
        var code by remember { mutableStateOf("") }

        var passwordVisible by remember { mutableStateOf(false) }
        var confirmPasswordVisible by remember { mutableStateOf(false) }
        // Gates canSubmit, so the primary button cannot start a second request while one is
        // running.
        var isSubmitting by remember { mutableStateOf(false) }
        var showConfirmBind by remember { mutableStateOf(false) }

        // Seconds left before another code can be requested. Zero means a send is allowed.
        var countdown by remember { mutableIntStateOf(0) }
        // Keeps the running countdown ticker so a new send can cancel it before starting another.
        val countdownJob = remember { mutableStateOf<Job?>(null) }
        // Recomputed on every recomposition. For example, with 11 digits entered and countdown 0 a
        // send is allowed, while countdown 37 blocks it.
        val canSendCode = phone.length == 11 && countdown == 0
        // The confirm field is not checked here. A mismatch keeps the button enabled and is caught
        // in submit. Example: 11-digit phone, 4-digit code and 8-character password gives true,
        // and a 7-character password gives false.
        val canSubmit = phone.length == 11 &&
            code.length >= 4 &&
            password.length in 8..16 &&
            !isSubmitting

        // confirmed is forwarded as confirmBind. Only the dialog's confirm button passes true.
        fun submit(confirmed: Boolean = false) {
            // Checked again because the dialog calls this directly, not through the enabled
            // button.
            if (!canSubmit) return
            // Compared only on submit, so the user gets a toast instead of a silently disabled
            // button.
            if (password != confirmPassword) {
                AppToast.show("两次输入的密码不一致")
                return
            }
            // Set before the coroutine starts so the button shows loading and canSubmit turns
            // false at once.
            isSubmitting = true
            scope.launch {
                when (
                    val r = AuthService.completeThirdPartySetup(
                        tempToken = tempToken,
                        accountId = accountId,
                        loginType = loginType,
                        phone = phone,
                        code = code,
                        password = password,
                        confirmBind = confirmed
                    )
                ) {
                    is AuthService.LoginResult.Success -> {
                        // isSubmitting is not reset on this branch, so the button stays in its
                        // loading state while routing proceeds with the two flags from the result.
                        PostLoginRouter.goAfterLogin(r.appealApproved, r.profileCompleted)
                    }
                    is AuthService.LoginResult.Error -> {
                        // Clearing the flag after the toast lets the user edit fields and submit
                        // again.
                        AppToast.show(r.message)
                        isSubmitting = false
                    }
                    is AuthService.LoginResult.Banned -> {
                        AppToast.show("该账号已被封禁，请联系客服")
                        isSubmitting = false
                    }
                    is AuthService.LoginResult.NeedConfirmBind -> {
                        // Every non-success branch clears isSubmitting, including the two handled
                        // on one line below. This one also opens the bind dialog.
                        isSubmitting = false
                        showConfirmBind = true
                    }
                    is AuthService.LoginResult.NeedDeviceAuth -> isSubmitting = false
                    is AuthService.LoginResult.NeedBindPhone -> isSubmitting = false
                }
            }
        }

        // Ignores calls while the phone number is incomplete or the countdown is running.
        fun sendCode() {
            if (!canSendCode) return
            scope.launch {
                // The phone is sent together with a fixed type argument, and the reply is either
                // Success or Error.
                when (val result = AuthService.sendSmsCode(phone, "3")) {
                    is AuthService.SendCodeResult.Success -> {
                        AppToast.show("验证码已发送")
                        // When the reply carries a code, it is written into the code field. An
                        // empty code leaves the field as typed.
                        if (result.verifyCode.isNotEmpty()) code = result.verifyCode
                        // Starting at 60 with one-second steps, resend is blocked for about 60
                        // seconds.
                        countdown = 60
                        // Cancelling first keeps two tickers from both decrementing, which would
                        // end the wait early.
                        countdownJob.value?.cancel()
                        countdownJob.value = scope.launch {
                            // The loop stops at 0, which makes canSendCode true again on the next
                            // recomposition.
                            while (countdown > 0) {
                                delay(1000)
                                countdown -= 1
                            }
                        }
                    }
                    is AuthService.SendCodeResult.Error -> AppToast.show(result.message)
                }
            }
        }

        MaterialTheme {
            // The brand area takes 0.23 of the height and holds the back button and the titles.
            // The content slot holds the fields, the submit button and the binding note.
            LoginV2Scaffold(
                brandHeightFraction = 0.23f,
                brand = {
                    LoginV2BackButton(
                        onClick = { navigator.pop() },
                        modifier = Modifier
                            .align(Alignment.TopStart)
                            .statusBarsPadding()
                            .padding(start = 8.dp, top = 6.dp)
                    )
                    Column(
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(bottom = 22.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Top
                    ) {
                        LoginV2HeaderTitle("补全账号信息")
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = "设置手机号和登录密码，之后可用手机号登录",
                            color = AppTheme.LoginV2.helpText,
                            fontSize = 13.sp
                        )
                    }
                },
                content = {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Keeps digits only and at most 11, so pasting "138-0013-80001" yields
                        // "13800138000".
                        LoginInputField(
                            icon = Iconsax.Outline.call,
                            value = phone,
                            onValueChange = { phone = it.filter { c -> c.isDigit() }.take(11) },
                            placeholder = "请输入手机号",
                            keyboardType = KeyboardType.Phone,
                            imeAction = ImeAction.Next
                        )
                        // Capped at 16, the upper bound canSubmit accepts. The lower bound of 8 is
                        // enforced only by canSubmit.
                        LoginInputField(
                            icon = Iconsax.Outline.lock,
                            value = password,
                            onValueChange = { password = it.take(16) },
                            placeholder = "请设置8-16位密码",
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next,
                            isPassword = true,
                            passwordVisible = passwordVisible,
                            onPasswordToggle = { passwordVisible = !passwordVisible }
                        )
                        // Capped the same way as the password, so matching values can reach the
                        // equality check in submit.
                        LoginInputField(
                            icon = Iconsax.Outline.tickCircle,
                            value = confirmPassword,
                            onValueChange = { confirmPassword = it.take(16) },
                            placeholder = "请再次输入密码",
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Next,
                            isPassword = true,
                            passwordVisible = confirmPasswordVisible,
                            onPasswordToggle = { confirmPasswordVisible = !confirmPasswordVisible }
                        )
                        // Digits only, at most 6. canSubmit needs at least 4. The trailing action
                        // gets whether a countdown is running, the seconds left and sendCode,
                        // which rechecks canSendCode itself.
                        LoginInputField(
                            icon = Iconsax.Outline.shield,
                            value = code,
                            onValueChange = { code = it.filter { c -> c.isDigit() }.take(6) },
                            placeholder = "验证码",
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done,
                            trailing = { SendCodeAction(countdown > 0, countdown, ::sendCode) }
                        )
                    }

                    Spacer(Modifier.height(24.dp))

                    LoginV2PrimaryButton(
                        text = "完成并登录",
                        enabled = canSubmit,
                        modifier = Modifier.padding(horizontal = 24.dp),
                        isLoading = isSubmitting
                    ) { submit() }

                    Spacer(Modifier.height(18.dp))
                    Text(
                        text = "一个手机号只能绑定一个荟音账号；绑定后可用手机号 + 密码登录。",
                        color = AppTheme.LoginV2.inputPlaceholder,
                        fontSize = 11.sp,
                        lineHeight = 16.sp,
                        modifier = Modifier.padding(horizontal = 28.dp)
                    )

                    Spacer(Modifier.height(24.dp))
                }
            )

            // Shown after a NeedConfirmBind result. Dismissing or cancelling only hides it.
            // Confirming hides it and submits again with confirmed set, which still passes the
            // canSubmit and password checks.
            if (showConfirmBind) {
                AlertDialog(
                    onDismissRequest = { showConfirmBind = false },
                    confirmButton = {
                        TextButton(onClick = {
                            showConfirmBind = false
                            submit(confirmed = true)
                        }) { Text("确认绑定") }
                    },
                    dismissButton = {
                        TextButton(onClick = { showConfirmBind = false }) { Text("取消") }
                    },
                    title = { Text("该手机号已注册") },
                    text = { Text("确认绑定？确认后将登录既有账号，原 QQ 账号会自动禁用") }
                )
            }
        }
    }
}
