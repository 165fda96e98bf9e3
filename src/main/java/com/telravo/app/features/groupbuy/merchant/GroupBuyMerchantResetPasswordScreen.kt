/*
 * Drives a group-buy merchant password reset through a single screen model. Content builds the
 * model once and collects its state flows into locals. Each field sends edits back through the
 * model's change handlers, and the send-code and reset buttons call the model's actions. When the
 * model's done flag turns true, the screen pops itself. ResetSendCodeButton collects the countdown
 * flow on its own and works out its label and whether it can be tapped from that flow and the
 * sending flag.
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
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import kotlinx.coroutines.flow.StateFlow

/**
 * Takes no constructor arguments, because all form state lives in the screen model rather than in
 * the screen object.
 */
class GroupBuyMerchantResetPasswordScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps this instance for the life of the screen, so typed values
        // survive recomposition instead of being rebuilt each time.
        val screenModel = rememberScreenModel { GroupBuyMerchantResetPasswordScreenModel() }
        // Each collectAsState turns a model flow into Compose state, so any emitted change
        // recomposes Content with the new value.
        val mobile by screenModel.mobile.collectAsState()
        val code by screenModel.code.collectAsState()
        val password by screenModel.password.collectAsState()
        val confirm by screenModel.confirm.collectAsState()
        val sending by screenModel.sending.collectAsState()
        val submitting by screenModel.submitting.collectAsState()
        val error by screenModel.error.collectAsState()
        val done by screenModel.done.collectAsState()

        // Leave the screen once the reset has succeeded
        LaunchedEffect(done) {
            // The effect is keyed on done, so it reruns only when done changes. It pops once when
            // done becomes true and does nothing while done is false.
            if (done) AppNavigator.pop()
        }

        // For example, a filled mobile with code "12345" (length 5) gives false, while a six-digit
        // code gives true if both passwords are non-empty and no submit is running. Only
        // non-emptiness of the passwords is checked here. The !submitting term keeps the button
        // disabled during a request, which stops a second submit.
        val canSubmit = mobile.isNotBlank() && code.length >= 6 &&
            password.isNotEmpty() && confirm.isNotEmpty() && !submitting

        Column(
            modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)
        ) {
            GroupBuyTopBar(
                title = "\u627e\u56de\u5bc6\u7801",
                onBack = { AppNavigator.pop() }
            )

            // The inner column scrolls, so the fields and buttons stay reachable on short screens
            // while the top bar stays fixed.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    text = "\u91cd\u7f6e\u767b\u5f55\u5bc6\u7801",
                    color = GroupBuyColors.titleText,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 6.dp)
                )
                Text(
                    text = "\u9a8c\u8bc1\u624b\u673a\u53f7\u540e\u8bbe\u7f6e\u65b0\u5bc6\u7801\uff0c\u65b0\u5bc6\u7801\u9700\u4e3a 8-32 \u4f4d\u5e76\u540c\u65f6\u5305\u542b\u5b57\u6bcd\u548c\u6570\u5b57\u3002",
                    color = GroupBuyColors.subText,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )

                // Groups the four input rows on one rounded card background, separate from the
                // page background.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    MerchantFormRow(label = "\u624b\u673a\u53f7") {
                        MerchantField(
                            value = mobile,
                            onValueChange = screenModel::onMobileChange,
                            placeholder = "\u8bf7\u8f93\u5165\u56e2\u8d2d\u5546\u5bb6\u624b\u673a\u53f7",
                            keyboardType = KeyboardType.Phone
                        )
                    }
                    MerchantFormRow(label = "\u9a8c\u8bc1\u7801") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // weight(1f) gives the code field whatever width is left after the
                            // 10dp spacer and the fixed 98dp send button.
                            MerchantField(
                                value = code,
                                onValueChange = screenModel::onCodeChange,
                                placeholder = "6 \u4f4d\u9a8c\u8bc1\u7801",
                                keyboardType = KeyboardType.Number,
                                modifier = Modifier.weight(1f)
                            )
                            Spacer(Modifier.width(10.dp))
                            // Passes the countdown as a flow rather than a value, so each tick
                            // recomposes only the button and not the whole form. The button is
                            // enabled only once a mobile number has been entered.
                            ResetSendCodeButton(
                                enabled = mobile.isNotBlank(),
                                sending = sending,
                                countdown = screenModel.countdown,
                                onClick = { screenModel.sendResetCode() }
                            )
                        }
                    }
                    MerchantFormRow(label = "\u65b0\u5bc6\u7801") {
                        GbMerchantPasswordField(
                            value = password,
                            onValueChange = screenModel::onPasswordChange,
                            hint = "8-32 \u4f4d\uff0c\u542b\u5b57\u6bcd\u548c\u6570\u5b57"
                        )
                    }
                    MerchantFormRow(label = "\u786e\u8ba4\u5bc6\u7801") {
                        GbMerchantPasswordField(
                            value = confirm,
                            onValueChange = screenModel::onConfirmChange,
                            hint = "\u518d\u6b21\u8f93\u5165\u65b0\u5bc6\u7801"
                        )
                    }
                }

                // Shows whatever error text the model currently holds.
                MerchantErrorLine(error)
                // Shows a loading state while submitting, matching the !submitting condition in
                // canSubmit.
                MerchantPrimaryButton(
                    "\u91cd\u7f6e\u5bc6\u7801",
                    enabled = canSubmit,
                    loading = submitting
                ) {
                    screenModel.submit()
                }
                // Returning to login is a plain pop, the same as the top bar's back action.
                Text(
                    text = "\u60f3\u8d77\u5bc6\u7801\u4e86\uff1f\u8fd4\u56de\u767b\u5f55",
                    color = GroupBuyColors.accent,
                    fontSize = 13.sp,
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 4.dp)
                        .groupBuyClickable { AppNavigator.pop() }
                )
            }
        }
    }
}

@Composable
private fun ResetSendCodeButton(
    enabled: Boolean,
    sending: Boolean,
    countdown: StateFlow<Int>,
    onClick: () -> Unit,
) {
    val seconds by countdown.collectAsState()
    // Sending takes precedence over the countdown. For example, seconds = 42 and not sending gives
    // "42s", and seconds = 0 falls through to the default label.
    val label = when {
        sending -> "发送中"
        seconds > 0 -> "${seconds}s"
        else -> "获取验证码"
    }
    // Needs seconds to equal exactly 0, so any non-zero value, negative ones included, keeps the
    // button disabled.
    val canClick = enabled && !sending && seconds == 0
    Box(
        Modifier.height(44.dp).width(98.dp)
            .background(
                if (canClick) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
                RoundedCornerShape(10.dp),
            )
            .then(if (canClick) Modifier.groupBuyClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        // maxLines = 1 keeps every label, including the countdown, on one line inside the fixed
        // 98dp box.
        Text(
            label,
            color = if (canClick) GroupBuyColors.accent else GroupBuyColors.hintText,
            fontSize = 13.sp,
            maxLines = 1,
        )
    }
}
