/*
 * Collects the bind flow's state from GroupBuyMerchantBindScreenModel and renders a phone field, a
 * code field with a send-code button, and a bind button, all wired back to the model's handlers.
 * Each model flow is collected as Compose state, so any change redraws the form. Two flags drive
 * navigation: done pops this screen, and expired replaces it with the merchant login screen. The
 * screen keeps no state of its own besides scroll position.
 */
package com.telravo.app.features.groupbuy.merchant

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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

/**
 * 团购商家端 · 绑定荟音账号。
 * 流程：输入荟音绑定手机号 → 发验证码 → 输入验证码 → 绑定。
 */
class GroupBuyMerchantBindScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model instance for this screen across recompositions, so
        // typed text, countdown and in-flight requests survive redraws.
        val screenModel = rememberScreenModel { GroupBuyMerchantBindScreenModel() }
        // collectAsState turns each flow into a value read during composition, so an emission from
        // the model recomposes the parts that read it.
        val mobile by screenModel.mobile.collectAsState()
        val code by screenModel.code.collectAsState()
        val sending by screenModel.sending.collectAsState()
        val submitting by screenModel.submitting.collectAsState()
        val error by screenModel.error.collectAsState()
        val done by screenModel.done.collectAsState()
        val expired by screenModel.expired.collectAsState()

        // Keyed on done, the effect reruns only when done changes; the initial false does nothing,
        // and a flip to true pops once.
        LaunchedEffect(done) { if (done) AppNavigator.pop() }
        // replace swaps this screen for the login screen rather than pushing it, so Back does not
        // return to an expired bind form.
        LaunchedEffect(expired) { if (expired) AppNavigator.replace(GroupBuyMerchantLoginScreen()) }

        // Only lengths are checked here, e.g. a 10-digit mobile or a 5-digit code keeps the button
        // disabled. Requiring !submitting stops a second tap while a request is running.
        val canSubmit = mobile.length == 11 && code.length == 6 && !submitting
        Column(
            Modifier.fillMaxSize().background(GroupBuyColors.pageBg)
        ) {
            // Back pops directly without calling the model, so input in progress is simply dropped
            // with the screen.
            GroupBuyTopBar("绑定荟音账号", onBack = { AppNavigator.pop() })
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text("绑定荟音 App 账号", fontSize = 21.sp, fontWeight = FontWeight.Bold,
                    color = GroupBuyColors.titleText, modifier = Modifier.padding(top = 6.dp))
                Text(
                    "绑定的是你的荟音 App 账号，该账号必须已完成实名认证；绑定后可用荟音号 + 荟音密码登录商家端。",
                    fontSize = 13.sp, color = GroupBuyColors.subText, lineHeight = 19.sp
                )

                Column(
                    Modifier.fillMaxWidth()
                        .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    MerchantFormRow("手机号") {
                        // The field shows the model's mobile value and reports each edit to
                        // onMobileChange; what reaches the screen is whatever the model stores.
                        MerchantField(
                            mobile, screenModel::onMobileChange,
                            placeholder = "荟音 App 绑定的手机号", keyboardType = KeyboardType.Phone
                        )
                    }
                    MerchantFormRow("验证码") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) lets the code field take the row width left after the
                            // spacer and the send button.
                            MerchantField(
                                code, screenModel::onCodeChange,
                                placeholder = "6 位验证码", keyboardType = KeyboardType.Number,
                                modifier = Modifier.weight(1f)
                            )
                            Spacer(Modifier.width(10.dp))
                            // enabled depends only on the mobile length; sending and countdown are
                            // passed separately for the button to handle.
                            GbMerchantSendCodeButton(
                                enabled = mobile.length == 11,
                                sending = sending,
                                countdown = screenModel.countdown,
                                onClick = { screenModel.sendBindCode() }
                            )
                        }
                    }
                }

                // Shows the model's current error between the form and the bind button.
                MerchantErrorLine(error)
                // loading follows submitting, the same flag that disables the button through
                // canSubmit.
                MerchantPrimaryButton("绑定", enabled = canSubmit, loading = submitting) {
                    screenModel.submit()
                }
            }
        }
    }
}
