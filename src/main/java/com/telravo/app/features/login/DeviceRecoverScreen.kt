/*
 * Shows the device recovery form for the phone number passed in, and on success hands off to the
 * shared post-login routing. The screen keeps its state in remembered Compose variables: the three
 * inputs, a loading flag and a countdown in seconds. The code button calls AuthService.sendSmsCode
 * and starts a 60-second countdown that a keyed LaunchedEffect runs down. The submit button checks
 * that no input is blank, then calls AuthService.recoverDevice and sends a success to
 * PostLoginRouter.goAfterLogin. A text link opens AppealScreen with the same phone.
 */
package com.telravo.app.features.login

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.service.AuthService
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.ui.registerImeTapRegion

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 设备恢复页：传入手机号，复用短信验证码接口，
 * 提交验证码、姓名与身份证号后将当前设备设为新的原设备。
 */
class DeviceRecoverScreen(val phone: String) : Screen {

    @Composable
    override fun Content() {
        // These values use remember, not rememberSaveable, so they survive recomposition but reset
        // if the screen is rebuilt, for example after a configuration change.
        var code by remember { mutableStateOf("") }
        var realName by remember { mutableStateOf("") }
        var idCardNo by remember { mutableStateOf("") }
        // True from the moment a submit passes validation until recoverDevice returns. While true,
        // the submit button is disabled and shows the in-progress label.
        var loading by remember { mutableStateOf(false) }

        // Seconds left before another code can be requested. Zero means the request button is
        // enabled.
        var countdown by remember { mutableStateOf(0) }
        val scope = rememberCoroutineScope()
        val focusManager = LocalFocusManager.current

        // 每秒递减一次倒计时，直到归零
        LaunchedEffect(countdown) {
            // The effect is keyed on countdown, so each decrement restarts it, giving one tick per
            // second: 60 becomes 59 after one second, and so on down to 0. At zero the guard
            // fails, the key stops changing, and the loop ends.
            if (countdown > 0) {
                delay(1000)
                countdown--
            }
        }

        Box(modifier = Modifier.fillMaxSize().systemBarsPadding().clearFocusOnTap(focusManager)) {
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    text = "恢复登录",
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "验证身份后，将把当前设备设为新的原设备",
                    color = Color.Gray,
                    fontSize = 13.sp,
                )
                Spacer(modifier = Modifier.height(20.dp))

                // The number is read-only here: the field is disabled and ignores edits. The
                // constructor's phone is the one sent to both the SMS request and the recovery
                // call.
                OutlinedTextField(
                    value = phone,
                    onValueChange = {},
                    enabled = false,
                    label = { Text("手机号") },
                    modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                )
                Spacer(modifier = Modifier.height(12.dp))

                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text("验证码（至少 4 位）") },
                        modifier = Modifier.weight(1f).registerImeTapRegion(),
                    )
                    // The early return repeats the enabled check, so a click that arrives while a
                    // countdown is running sends no request.
                    TextButton(onClick = {
                        if (countdown > 0) return@TextButton
                        scope.launch {
                            // The request runs in the composition's coroutine scope. An Error
                            // result only shows its message and leaves countdown at zero, so the
                            // user can retry at once.
                            when (val r = AuthService.sendSmsCode(phone, "1")) {
                                is AuthService.SendCodeResult.Success -> {
                                    countdown = 60
                                    // When the service returns a non-empty code, it fills the
                                    // field. Otherwise the user types the code from the SMS.
                                    if (r.verifyCode.isNotEmpty()) code = r.verifyCode
                                }
                                is AuthService.SendCodeResult.Error -> AppToast.show(r.message)
                            }
                        }
                    }, enabled = countdown == 0) {
                        Text(if (countdown > 0) "${countdown}s" else "获取验证码")
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = realName,
                    onValueChange = { realName = it },
                    label = { Text("真实姓名（按银行卡 / 身份证）") },
                    modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                )
                Spacer(modifier = Modifier.height(12.dp))
                OutlinedTextField(
                    value = idCardNo,
                    onValueChange = { idCardNo = it },
                    label = { Text("身份证号") },
                    modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                )

                Spacer(modifier = Modifier.height(24.dp))
                // The click handler ignores clicks while loading. It only rejects blank inputs,
                // and whitespace-only text counts as blank. Values are sent exactly as typed,
                // without trimming.
                Button(
                    onClick = {
                        if (loading) return@Button
                        if (code.isBlank() || realName.isBlank() || idCardNo.isBlank()) {
                            AppToast.show("请完整填写验证码、姓名与身份证号")
                            return@Button
                        }
                        loading = true
                        scope.launch {
                            // Success routes on the appealApproved and profileCompleted flags.
                            // Error shows the server's message. Any other LoginResult variant
                            // falls back to a generic retry message.
                            when (val r = AuthService.recoverDevice(phone, code, realName, idCardNo)) {
                                is AuthService.LoginResult.Success -> PostLoginRouter.goAfterLogin(r.appealApproved, r.profileCompleted)
                                is AuthService.LoginResult.Error -> AppToast.show(r.message)
                                else -> AppToast.show("恢复失败，请重试")
                            }
                            // Reached after every branch that returns normally, including success,
                            // so the button becomes usable again.
                            loading = false
                        }
                    },
                    enabled = !loading,
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                ) { Text(if (loading) "验证中…" else "确认恢复") }

                Spacer(modifier = Modifier.height(8.dp))
                // Goes to the appeal flow with the same phone, so it does not need to be entered
                // again.
                TextButton(
                    onClick = { AppNavigator.push(AppealScreen(phone)) },
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("账号已封禁？去申诉")
                }
            }
        }
    }
}
