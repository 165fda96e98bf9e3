/*
 * Shows a screen where a service provider resets its login password using its login mobile number
 * and an SMS code. All form state lives in GroupBuyProviderResetPasswordScreenModel as observable
 * flows, which Content collects on every recomposition. Each field edit and button click goes
 * straight back to the model. The screen only derives when the buttons are enabled, and it
 * navigates back once the model reports done.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.merchant.GbMerchantPasswordField
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

/** 服务商重置密码——手机号 + 验证码重置登录密码。 */
class GroupBuyProviderResetPasswordScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps a single model for this screen across recompositions, so typed
        // values, the sending and submitting flags, and the error survive redraws.
        val model = rememberScreenModel { GroupBuyProviderResetPasswordScreenModel() }
        val mobile by model.mobile.collectAsState()
        val code by model.code.collectAsState()
        val password by model.password.collectAsState()
        val confirm by model.confirm.collectAsState()
        val sending by model.sending.collectAsState()
        val submitting by model.submitting.collectAsState()
        val error by model.error.collectAsState()
        val done by model.done.collectAsState()
        // The effect is keyed on done, so it restarts only when done changes and pops the screen
        // once it turns true; while done is false the effect does nothing.
        LaunchedEffect(done) { if (done) AppNavigator.pop() }

        // Only lengths and equality are checked here, counted in characters. For example, an
        // 11-character mobile, a 6-character code and matching 8-character passwords enable
        // submit, but a 5-character code or a mismatched confirm keeps it disabled. Including
        // !submitting means the button cannot fire a second submit while one is in flight.
        val enabled = mobile.length == 11 && code.length == 6 &&
            password.length >= 6 && password == confirm && !submitting

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg),
        ) {
            // Back pops the screen immediately, whether or not a send or submit is still running.
            GroupBuyTopBar("重置密码", onBack = { AppNavigator.pop() })
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    "用服务商登录手机号接收验证码，设置新的登录密码。",
                    color = GroupBuyColors.subText,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                    modifier = Modifier.padding(top = 8.dp),
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    MerchantFormRow(label = "手机号") {
                        MerchantField(
                            value = mobile,
                            onValueChange = model::onMobileChange,
                            placeholder = "请输入手机号",
                            keyboardType = KeyboardType.Phone,
                        )
                    }
                    MerchantFormRow(label = "验证码") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            MerchantField(
                                value = code,
                                onValueChange = model::onCodeChange,
                                placeholder = "6 位验证码",
                                modifier = Modifier.weight(1f),
                                keyboardType = KeyboardType.Number,
                            )
                            Spacer(Modifier.width(10.dp))
                            // The send button depends only on an 11-character mobile and sending
                            // being false; the code field plays no part. model.countdown is passed
                            // as is, not collected here, so reading it is left to
                            // GbProviderSendCodeButton.
                            GbProviderSendCodeButton(
                                enabled = mobile.length == 11 && !sending,
                                sending = sending,
                                countdown = model.countdown,
                                onClick = { model.sendCode() },
                            )
                        }
                    }
                    MerchantFormRow(label = "新密码") {
                        // A new password shorter than 6 characters leaves submit disabled,
                        // matching the hint shown in the field.
                        GbMerchantPasswordField(
                            value = password,
                            onValueChange = model::onPasswordChange,
                            hint = "至少 6 位",
                        )
                    }
                    MerchantFormRow(label = "确认密码") {
                        // The confirm value matters only through the password == confirm check in
                        // enabled; any mismatch keeps submit off without showing a message.
                        GbMerchantPasswordField(
                            value = confirm,
                            onValueChange = model::onConfirmChange,
                            hint = "再次输入新密码",
                        )
                    }
                }
                // Shows the error the model currently holds; nothing on this screen sets or clears
                // it.
                MerchantErrorLine(error)
                // loading mirrors submitting, while enabled already turns false during submission,
                // so the spinner and the disabled state always appear together.
                MerchantPrimaryButton(
                    text = "重置密码",
                    enabled = enabled,
                    loading = submitting,
                    onClick = { model.submit() },
                )
                // A static notice that shows regardless of form state.
                Text(
                    "重置后该服务商的所有登录账号会被要求重新登录。",
                    color = GroupBuyColors.hintText,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
