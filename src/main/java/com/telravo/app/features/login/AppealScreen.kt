/*
 * Shows a security-appeal form for a phone number the caller supplies, collecting real name, ID
 * number and appeal text. Form text and a submitting flag are held in remembered Compose state and
 * read by both the fields and the button. On click, the button checks the flag and any blank
 * fields, then launches a coroutine that calls AuthApi.submitSecurityAppeal. An empty result shows
 * a toast and opens a web page with the appeal's progress for that phone. Any other result is
 * shown as a toast, and the flag is cleared either way.
 */
package com.telravo.app.features.login

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.Composable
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

import com.telravo.app.api.AuthApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.ui.registerImeTapRegion
import com.telravo.app.features.webview.ProtocolWebScreen

import kotlinx.coroutines.launch

/** 后台申诉 */
class AppealScreen(val phone: String) : Screen {

    @Composable
    override fun Content() {
        // Kept with remember, not rememberSaveable, so the entries survive recomposition but start
        // empty whenever this composition is created again.
        var trueName by remember { mutableStateOf("") }
        var idCard by remember { mutableStateOf("") }
        var reason by remember { mutableStateOf("") }
        // Set before the request starts and cleared when it ends; onClick, the button's enabled
        // state and its label all read it, so only one submission runs at a time.
        var submitting by remember { mutableStateOf(false) }
        // This scope belongs to the composition, so the launched request is cancelled if the
        // screen leaves composition before it finishes.
        val scope = rememberCoroutineScope()

        val focusManager = LocalFocusManager.current
        // The whole screen area gets the focus-clearing modifier, with focusManager passed in so
        // that modifier can act on focus.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .clearFocusOnTap(focusManager),
        ) {
            // Padding comes after verticalScroll, so it sits inside the scrolled content and
            // scrolls with the form.
            Column(
                modifier = Modifier
                    .align(Alignment.Center)
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("后台申诉", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text(
                    "提交后由后台管理员审核，通过后将为你关闭安全登录",
                    color = Color.Gray,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(20.dp))
                // 手机号仅展示，不可编辑
                OutlinedTextField(
                    value = phone,
                    onValueChange = {},
                    modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                    enabled = false,
                    label = { Text("手机号") },
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = trueName,
                    onValueChange = { trueName = it },
                    modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                    label = { Text("真实姓名") },
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = idCard,
                    onValueChange = { idCard = it },
                    modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                    label = { Text("身份证号") },
                )
                Spacer(Modifier.height(12.dp))
                OutlinedTextField(
                    value = reason,
                    onValueChange = { reason = it },
                    modifier = Modifier.fillMaxWidth().height(120.dp).registerImeTapRegion(),
                    label = { Text("申诉内容") },
                    minLines = 3,
                )
                Spacer(Modifier.height(24.dp))
                // The return on submitting also covers a click that arrives before recomposition
                // has disabled the button.
                Button(
                    onClick = {
                        if (submitting) return@Button
                        if (trueName.isBlank() || idCard.isBlank() || reason.isBlank()) {
                            AppToast.show("请完整填写姓名、身份证号与申诉内容")
                            return@Button
                        }
                        submitting = true
                        scope.launch {
                            // 返回空字符串表示提交成功，否则为错误信息
                            val res = AuthApi.submitSecurityAppeal(phone, trueName, idCard, reason)
                            // For example, a result of "" shows the success toast and opens the
                            // progress page, while a non-empty result such as a server message is
                            // shown unchanged in the else branch.
                            if (res.isEmpty()) {
                                AppToast.show("申诉已提交，请等待后台审核")
                                // The progress URL is built from AppConfig.Api.baseUrl with
                                // type=security_appeal and the same phone that was just submitted.
                                AppNavigator.push(
                                    ProtocolWebScreen(
                                        "${AppConfig.Api.baseUrl}/h5/appeal-status?type=security_appeal&phone=$phone",
                                        "申诉进度",
                                    ),
                                )
                            } else {
                                AppToast.show(res)
                            }
                            // Runs after both branches, so after a failure the button is enabled
                            // again and the user can retry.
                            submitting = false
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    enabled = !submitting,
                ) {
                    // The label switches while a request is in flight, matching the button being
                    // disabled.
                    Text(if (submitting) "提交中…" else "提交申诉")
                }
            }
        }
    }
}
