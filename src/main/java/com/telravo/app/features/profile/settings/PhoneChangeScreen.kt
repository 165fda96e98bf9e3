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

/**
 * 换绑 / 绑定手机号：当前号码 → 输入新号码 → 短信验证码 → 确认。
 * [needsBinding] 为 true 时账号尚未绑定手机号，页面走绑定文案。
 */
class PhoneChangeScreen(private val needsBinding: Boolean = false) : Screen {

    @Composable
    override fun Content() {
        val model = rememberScreenModel { PhoneChangeScreenModel(needsBinding) }
        val user by model.user.collectAsState()
        val saving by model.saving.collectAsState()
        val codeSending by model.codeSending.collectAsState()
        val countdown by model.countdown.collectAsState()
        val testCode by model.testVerifyCode.collectAsState()

        var phone by remember { mutableStateOf("") }
        var verifyCode by remember { mutableStateOf("") }
        val focusManager = LocalFocusManager.current

        LaunchedEffect(testCode) { if (testCode.isNotEmpty()) verifyCode = testCode }
        // confirmChange refreshes the user after a successful change; the new number showing up
        // there means the change went through, so the screen closes.
        LaunchedEffect(user) {
            val u = user
            if (phone.length == 11 && u != null && u.phoneBound && u.phone == phone) AppNavigator.pop()
        }

        val canSend = phone.length == 11 && countdown == 0 && !codeSending
        val canSubmit = phone.length == 11 && verifyCode.length >= 4 && !saving
        val title = if (needsBinding) "绑定手机号" else "更换手机号"

        Column(
            Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .imePadding()
                .clearFocusOnTap(focusManager)
        ) {
            Row(
                Modifier.fillMaxWidth().background(SettingsTheme.TopBar.background).statusBarsPadding().padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(onClick = { AppNavigator.pop() }, Modifier.size(40.dp)) { Text("←", fontSize = 20.sp, color = SettingsTheme.TopBar.titleText) }
                Text(
                    text = title,
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(40.dp))
            }
            Box(Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.TopBar.border))

            Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
                Box(
                    Modifier.fillMaxWidth().shadow(1.dp, RoundedCornerShape(16.dp), spotColor = SettingsTheme.Base.cardShadow).clip(RoundedCornerShape(16.dp)).background(SettingsTheme.Base.cardBackground).padding(24.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("当前绑定手机号", fontSize = 12.sp, color = SettingsTheme.Text.tertiary)
                        Spacer(Modifier.height(12.dp))
                        Text(model.currentMaskedPhone(), fontSize = 18.sp, fontWeight = FontWeight.Bold, color = SettingsTheme.Text.title)
                    }
                }

                Spacer(Modifier.height(20.dp))
                Box(
                    Modifier.fillMaxWidth().shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow).clip(RoundedCornerShape(12.dp)).background(SettingsTheme.Base.cardBackground).padding(20.dp)
                ) {
                    Column {
                        Text(if (needsBinding) "输入手机号" else "输入新手机号", fontSize = 15.sp, fontWeight = FontWeight.SemiBold, color = SettingsTheme.Text.title)
                        Spacer(Modifier.height(14.dp))
                        OutlinedTextField(
                            value = phone,
                            onValueChange = { phone = it.filter { c -> c.isDigit() }.take(11) },
                            placeholder = { Text("手机号") },
                            modifier = Modifier.fillMaxWidth().registerImeTapRegion(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                            singleLine = true,
                            shape = RoundedCornerShape(10.dp),
                        )
                        Spacer(Modifier.height(14.dp))
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            OutlinedTextField(
                                value = verifyCode,
                                onValueChange = { if (it.all { c -> c.isDigit() } && it.length <= 6) verifyCode = it },
                                placeholder = { Text("验证码") },
                                modifier = Modifier.weight(1f).registerImeTapRegion(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                singleLine = true,
                                shape = RoundedCornerShape(10.dp),
                            )
                            Spacer(Modifier.width(12.dp))
                            Button(
                                onClick = { model.sendCode(phone) },
                                modifier = Modifier.height(50.dp),
                                enabled = canSend,
                                shape = RoundedCornerShape(10.dp),
                                colors = ButtonDefaults.buttonColors(containerColor = SettingsTheme.Button.activeBackground, disabledContainerColor = SettingsTheme.Input.unfocusedBorder)
                            ) {
                                Text(
                                    when { countdown > 0 -> "${countdown}s"; codeSending -> "发送中…"; else -> "获取验证码" },
                                    fontSize = 13.sp, color = Color.White
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = { model.confirmChange(phone, verifyCode) },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = canSubmit,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = SettingsTheme.Button.activeBackground, disabledContainerColor = SettingsTheme.Button.disabledBackground)
                ) {
                    Text(
                        text = when { saving -> "提交中…"; needsBinding -> "确认绑定"; else -> "确认更换" },
                        fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Color.White
                    )
                }
            }
        }
    }
}
