package com.telravo.app.features.profile.settings

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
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
import com.telravo.app.api.MineApi
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.network.ApiSigning
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.util.AppLogger
import com.telravo.app.core.util.LocalHapticTrigger
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * 修改支付密码页面。
 * 包含旧密码、新密码、确认密码三个输入框。
 * 新密码不能与旧密码相同，两次新密码必须一致。
 * 支付密码为 6 位纯数字。
 */
class ChangePayPasswordScreen : Screen {

    @Composable
    override fun Content() {
        val scope = rememberCoroutineScope()
        val haptic = LocalHapticTrigger.current
        val focusManager = LocalFocusManager.current

        var oldPassword by remember { mutableStateOf("") }
        var newPassword by remember { mutableStateOf("") }
        var confirmPassword by remember { mutableStateOf("") }
        var isSubmitting by remember { mutableStateOf(false) }
        var errorMsg by remember { mutableStateOf<String?>(null) }
        var successMsg by remember { mutableStateOf<String?>(null) }
        val shakeOffset = remember { Animatable(0f) }
        val confirmInteraction = remember { MutableInteractionSource() }

        val canSubmit = oldPassword.length == 6 && newPassword.length == 6
                && confirmPassword.length == 6 && !isSubmitting

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
                .clearFocusOnTap(focusManager),
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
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
                        text = "请输入旧密码以验证身份，然后设置新密码",
                        color = TextTertiary,
                        fontSize = 14.sp,
                    )

                    Spacer(modifier = Modifier.height(28.dp))

                    successMsg?.let {
                        SuccessBanner(it)
                        Spacer(modifier = Modifier.height(16.dp))
                    }

                    // ── 旧密码 ──
                    Text(
                        text = "旧支付密码",
                        modifier = Modifier.align(Alignment.Start),
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    PasswordField(
                        value = oldPassword,
                        placeholder = "请输入旧支付密码",
                        onValueChange = { v ->
                            if (v.length <= 6) {
                                oldPassword = v.filter { it.isDigit() }
                                errorMsg = null
                            }
                        },
                        onClear = {},
                    )

                    Spacer(modifier = Modifier.height(20.dp))

                    // ── 新密码 ──
                    Text(
                        text = "新支付密码",
                        modifier = Modifier.align(Alignment.Start),
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    Box(
                        modifier = Modifier.offset { IntOffset(shakeOffset.value.roundToInt(), 0) },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        PasswordField(
                            value = newPassword,
                            placeholder = "请输入6位新密码",
                            onValueChange = { v ->
                                if (v.length <= 6) {
                                    newPassword = v.filter { it.isDigit() }
                                    errorMsg = null
                                }
                            },
                            onClear = {},
                        )
                    }

                    Spacer(modifier = Modifier.height(20.dp))

                    // ── 确认新密码 ──
                    Text(
                        text = "确认新密码",
                        modifier = Modifier.align(Alignment.Start),
                        color = TextPrimary,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                    )
                    Spacer(modifier = Modifier.height(10.dp))
                    PasswordField(
                        value = confirmPassword,
                        placeholder = "请再次输入新密码",
                        onValueChange = { v ->
                            if (v.length <= 6) {
                                confirmPassword = v.filter { it.isDigit() }
                                errorMsg = null
                            }
                        },
                        onClear = {},
                    )

                    errorMsg?.let { msg ->
                        Spacer(modifier = Modifier.height(16.dp))
                        Text(
                            text = msg,
                            color = ErrorRed,
                            fontSize = 13.sp,
                            textAlign = TextAlign.Center,
                        )
                    }

                    Spacer(modifier = Modifier.height(32.dp))

                    // ── 确认修改按钮 ──
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(48.dp)
                            .clip(RoundedCornerShape(24.dp))
                            .background(
                                if (canSubmit) WalletBlueGradient
                                else Brush.verticalGradient(
                                    listOf(
                                        androidx.compose.ui.graphics.Color(0xFFD1D5DB),
                                        androidx.compose.ui.graphics.Color(0xFFD1D5DB),
                                    )
                                )
                            )
                            .clickable(
                                interactionSource = confirmInteraction,
                                indication = null,
                                enabled = canSubmit,
                                onClick = {
                                    if (isSubmitting) return@clickable
                                    haptic()
                                    focusManager.clearFocus()

                                    if (oldPassword.length != 6) {
                                        errorMsg = "请输入正确的旧支付密码"
                                        return@clickable
                                    }
                                    if (newPassword.length != 6) {
                                        errorMsg = "请输入6位新支付密码"
                                        return@clickable
                                    }
                                    if (newPassword == oldPassword) {
                                        scope.launch { triggerShake(shakeOffset) }
                                        errorMsg = "新密码不能与旧密码相同"
                                        return@clickable
                                    }
                                    if (newPassword != confirmPassword) {
                                        scope.launch { triggerShake(shakeOffset) }
                                        errorMsg = "两次输入的新密码不一致"
                                        confirmPassword = ""
                                        return@clickable
                                    }

                                    isSubmitting = true
                                    errorMsg = null

                                    scope.launch {
                                        try {
                                            val oldPass = ApiSigning.md5(oldPassword)
                                            val newPass = ApiSigning.md5(newPassword)
                                            MineApi.changePayPass(oldPass, newPass)
                                            successMsg = "支付密码修改成功"
                                            haptic()
                                            kotlinx.coroutines.delay(800)
                                            AppNavigator.pop()
                                        } catch (e: Exception) {
                                            AppLogger.e("ChangePayPass", "修改支付密码异常: ${e.message}")
                                            triggerShake(shakeOffset)
                                            errorMsg = "修改失败: ${e.message}"
                                        } finally {
                                            isSubmitting = false
                                        }
                                    }
                                },
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        if (isSubmitting) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(22.dp),
                                color = Color.White,
                                strokeWidth = 2.5f.dp
                            )
                        } else {
                            Text(
                                text = "确认修改",
                                color = if (canSubmit) Color.White else androidx.compose.ui.graphics.Color(0xFF9CA3AF),
                                fontSize = 15.sp,
                                fontWeight = FontWeight.SemiBold,
                            )
                        }
                    }

                    Spacer(modifier = Modifier.height(40.dp))
                }
            }
        }
    }
}
