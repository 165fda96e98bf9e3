/*
 * Collects a phone number and SMS code for an account that signed in through a third party, then
 * hands the work to bindPhoneDoBind. sendCode asks AuthService for a code. On success it may
 * prefill the code field, then starts a 60-second countdown through bindPhoneCountdown. bind
 * raises isSubmitting and launches bindPhoneDoBind with this screen and the phone, code,
 * isSubmitting and showConfirmBind state holders. While showConfirmBind is true a dialog appears,
 * and confirming it calls bind again with confirmed = true. All state lives in Content's
 * remembered holders, so it is rebuilt whenever the composable is recreated.
 */
package com.telravo.app.features.login

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.AppToast
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.call
import io.github.rabehx.iconsax.outline.shield
import kotlinx.coroutines.launch

/**
 * 第三方（微信等）首次登录后绑定手机号：短信验证通过后完成登录（见 bindPhoneDoBind）。
 */
class BindPhoneScreen(
    wxTempToken: String,
    wechatAccountId: String,
    wechatLoginType: AccountManager.LoginType,
) : Screen {
    /**
     * The constructor arguments are kept as public properties because bindPhoneDoBind receives the
     * whole screen (this@BindPhoneScreen) rather than these values one by one.
     */
    val tempToken = wxTempToken
    val accountId = wechatAccountId
    val loginType = wechatLoginType

    @Composable
    override fun Content() {
        // This scope belongs to the composition, so the send-code, countdown and bind coroutines
        // are cancelled when Content leaves it.
        val scope = rememberCoroutineScope()
        val phone = remember { mutableStateOf("") }
        val code = remember { mutableStateOf("") }
        val isSubmitting = remember { mutableStateOf(false) }
        val showConfirmBind = remember { mutableStateOf(false) }
        val countdown = remember { mutableIntStateOf(0) }
        // canSubmit is recomputed on every recomposition. For example, phone "13800000000" (11
        // digits) plus code "1234" enables the button while no submit is running. A 3-digit code
        // or a running submit disables it.
        val canSubmit = phone.value.length == 11 && code.value.length >= 4 && !isSubmitting.value

        // isSubmitting is raised before the launch so the button disables and shows its spinner at
        // once. bind never lowers it; that holder is passed to bindPhoneDoBind along with
        // showConfirmBind.
        fun bind(confirmed: Boolean) {
            isSubmitting.value = true
            scope.launch { bindPhoneDoBind(this@BindPhoneScreen, confirmed, phone, code, isSubmitting, showConfirmBind) }
        }

        fun sendCode() {
            // Returns silently unless the phone has exactly 11 digits and no countdown is running,
            // so taps during the 60 seconds send nothing.
            if (phone.value.length != 11 || countdown.intValue > 0) return
            scope.launch {
                // The result is either Success or Error, and Error only shows the returned message
                // as a toast.
                when (val result = AuthService.sendSmsCode(phone.value, "3")) {
                    is AuthService.SendCodeResult.Success -> {
                        AppToast.show("验证码已发送")
                        // When the response carries a non-empty verifyCode, that value replaces
                        // whatever the user typed in the code field.
                        if (result.verifyCode.isNotEmpty()) code.value = result.verifyCode
                        // The countdown is set before the ticker coroutine starts, so
                        // SendCodeAction switches to its counting state in the same frame.
                        countdown.intValue = 60
                        scope.launch { bindPhoneCountdown(countdown) }
                    }
                    is AuthService.SendCodeResult.Error -> AppToast.show(result.message)
                }
            }
        }

        MaterialTheme {
            LoginV2Scaffold(
                brandHeightFraction = 0.23f,
                brand = {
                    LoginV2BackButton(
                        onClick = { AppNavigator.pop() },
                        modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(start = 8.dp, top = 6.dp)
                    )
                    Column(
                        modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 22.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        LoginV2HeaderTitle("绑定手机号")
                        Spacer(Modifier.height(6.dp))
                        Text("为了账号安全，请先绑定手机号", color = AppTheme.LoginV2.helpText, fontSize = 13.sp)
                    }
                },
                content = {
                    Column(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp),
                        verticalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // Input keeps digits only and is cut to 11 characters. The length == 11
                        // checks in canSubmit and sendCode therefore mean exactly 11 digits.
                        LoginInputField(
                            icon = Iconsax.Outline.call,
                            value = phone.value,
                            onValueChange = { phone.value = it.filter { c -> c.isDigit() }.take(11) },
                            placeholder = "请输入手机号",
                            keyboardType = KeyboardType.Phone,
                            imeAction = ImeAction.Next
                        )
                        // The code field keeps at most 6 digits. SendCodeAction gets a running
                        // flag, the seconds left, and sendCode as its action.
                        LoginInputField(
                            icon = Iconsax.Outline.shield,
                            value = code.value,
                            onValueChange = { code.value = it.filter { c -> c.isDigit() }.take(6) },
                            placeholder = "验证码",
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done,
                            trailing = { SendCodeAction(countdown.intValue > 0, countdown.intValue, ::sendCode) }
                        )
                    }
                    Spacer(Modifier.height(24.dp))
                    LoginV2PrimaryButton(
                        text = "绑定并登录",
                        enabled = canSubmit,
                        modifier = Modifier.padding(horizontal = 24.dp),
                        isLoading = isSubmitting.value
                    ) { bind(false) }
                    Spacer(Modifier.height(24.dp))
                }
            )

            // Dismissing the dialog or pressing cancel only hides it. Confirming hides it first
            // and then resubmits with confirmed = true.
            if (showConfirmBind.value) {
                AlertDialog(
                    onDismissRequest = { showConfirmBind.value = false },
                    title = { Text("手机号已注册") },
                    text = { Text("该手机号已绑定其他账号，确认后将与当前第三方账号绑定。") },
                    confirmButton = {
                        TextButton(onClick = {
                            showConfirmBind.value = false
                            bind(true)
                        }) { Text("确认绑定") }
                    },
                    dismissButton = { TextButton(onClick = { showConfirmBind.value = false }) { Text("取消") } },
                )
            }
        }
    }
}
