/*
 * Renders the merchant login form, while all of its state lives in MerchantAuthScreenModel. Each
 * model flow is collected into Compose state, and every user action goes back to a model handler
 * such as switchMode, sendCode, submit or loginByApp. The mode value decides whether the second
 * field is a masked password or an SMS code with a send button. When the model's succeeded flag
 * turns true, an effect shows a toast and swaps this screen for the merchant home screen. The tab
 * and send-button composables below hold no state; they draw the values passed in and report
 * clicks.
 */
package com.telravo.app.features.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.merchant.components.MerchantAgreementRow
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantNoticeBlock
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.clickableNoRipple
import com.telravo.app.features.shop.components.shopCardShape
import com.telravo.app.features.webview.ProtocolWebScreen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box

/**
 * Voyager screen that keeps no state of its own; everything it draws comes from the screen model
 * created in Content.
 */
class MerchantAuthScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps the same model instance for this screen across recompositions,
        // so the typed values and timers are not reset when the UI redraws.
        val model = rememberScreenModel { MerchantAuthScreenModel() }
        val account by model.account.collectAsState()
        val mode by model.mode.collectAsState()
        val password by model.password.collectAsState()
        val code by model.code.collectAsState()
        val agreed by model.agreed.collectAsState()
        val sending by model.sending.collectAsState()
        val verifying by model.verifying.collectAsState()
        val appVerifying by model.appVerifying.collectAsState()
        val countdown by model.countdownSeconds.collectAsState()
        val error by model.error.collectAsState()
        val succeeded by model.succeeded.collectAsState()
        val notApprovedMessage by model.notApprovedMessage.collectAsState()
        // These two are collected with an explicit initial value, unlike the flows above, so both
        // buttons start disabled until the first value arrives from the model.
        val canSend by model.canSend.collectAsState(initial = false)
        val canSubmit by model.canSubmit.collectAsState(initial = false)

        // The effect restarts each time succeeded changes, but it acts only on true, so a reset to
        // false does nothing. The pop runs before the replace, so the replace works on the stack
        // as the pop left it.
        LaunchedEffect(succeeded) {
            if (succeeded) {
                AppToast.show("登录成功")
                if (!AppNavigator.isInsideInnerContainer()) AppNavigator.pop()
                AppNavigator.replace(MerchantHomeScreen())
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().background(ShopColors.pageBg)
        ) {
            ShopTopBar(title = "商城商家登录", onBack = { AppNavigator.pop() })
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
            ) {
                MerchantNoticeBlock(
                    title = "登录商家中心",
                    body = "商家账号就是你的荟音账号。可用手机号或荟音号 + 荟音账号密码登录，也可以改用短信验证码；登录即代表你已阅读并同意《荟音商城商家入驻协议》。登录后 7 天内进入商家中心免重复登录。",
                )

                Spacer(Modifier.height(16.dp))

                // Switching tabs only changes mode in the model; the account field below is shared
                // by both modes, so its text survives a switch.
                LoginModeTabs(mode = mode, onSelect = model::switchMode)

                Spacer(Modifier.height(12.dp))

                Column(
                    modifier = Modifier.fillMaxWidth()
                        .background(ShopColors.cardBg, shopCardShape)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    MerchantFormRow(label = "手机号/荟音号") {
                        MerchantField(
                            value = account,
                            onValueChange = model::onAccountChange,
                            placeholder = "手机号 或 荟音号",
                            keyboardType = KeyboardType.Phone,
                        )
                    }
                    // Only the second field depends on mode. The password branch masks input with
                    // PasswordVisualTransformation, while the SMS branch pairs the code field with
                    // the send button.
                    when (mode) {
                        MerchantLoginMode.PASSWORD -> MerchantFormRow(label = "密码") {
                            MerchantField(
                                value = password,
                                onValueChange = model::onPasswordChange,
                                placeholder = "荟音账号登录密码",
                                keyboardType = KeyboardType.Password,
                                visualTransformation = PasswordVisualTransformation(),
                            )
                        }
                        MerchantLoginMode.SMS -> MerchantFormRow(label = "验证码") {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // weight(1f) lets the code field take whatever width is left after
                                // the 10dp spacer and the fixed 98dp send button.
                                MerchantField(
                                    value = code,
                                    onValueChange = model::onCodeChange,
                                    placeholder = "6 位验证码",
                                    modifier = Modifier.weight(1f),
                                    keyboardType = KeyboardType.Number,
                                )
                                Spacer(Modifier.width(10.dp))
                                // canSend is only one input; SendCodeButton also blocks clicks
                                // while sending is true or the countdown is above zero.
                                SendCodeButton(
                                    enabled = canSend,
                                    sending = sending,
                                    countdown = countdown,
                                    onClick = model::sendCode,
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                MerchantErrorLine(text = error)
                // isNotBlank hides the hint for an empty or whitespace-only message, so the model
                // can clear it by emitting an empty string.
                if (notApprovedMessage.isNotBlank()) {
                    Text(
                        text = notApprovedMessage,
                        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                        color = ShopColors.subText, fontSize = 13.sp, lineHeight = 19.sp,
                    )
                }

                Spacer(Modifier.height(12.dp))
                // The same constant is used as the row label and as the title of the agreement
                // page. The page URL is AppConfig.Api.baseUrl with a fixed path appended.
                MerchantAgreementRow(
                    text = SHOP_MERCHANT_AGREEMENT_NAME,
                    checked = agreed,
                    onCheckedChange = model::setAgreed,
                    onOpen = {
                        val url = AppConfig.Api.baseUrl + "/agreements/shop-merchant-service"
                        AppNavigator.push(ProtocolWebScreen(url, SHOP_MERCHANT_AGREEMENT_NAME))
                    },
                )

                Spacer(Modifier.height(12.dp))
                // The label follows mode, and loading follows verifying; whether the button can be
                // pressed is left to the model's canSubmit.
                MerchantPrimaryButton(
                    text = if (mode == MerchantLoginMode.PASSWORD) "登录" else "验证码登录",
                    enabled = canSubmit,
                    loading = verifying,
                    onClick = model::submit,
                )

                // The quick-login row is offered only when AccountManager reports a logged-in
                // account. The tap handler is attached only while verifying is false, so it cannot
                // start while a form submit is loading; appVerifying only changes the label and
                // colour.
                if (AccountManager.isLoggedIn()) {
                    val appText = if (appVerifying) "正在使用荟音账号登录…" else "使用当前荟音账号快捷登录"
                    val appColor = if (appVerifying) ShopColors.hintText else ShopColors.accent
                    Text(
                        text = appText,
                        modifier = Modifier.fillMaxWidth()
                            .background(ShopColors.cardBg, RoundedCornerShape(12.dp))
                            .then(if (!verifying) Modifier.clickableNoRipple { model.loginByApp() } else Modifier)
                            .padding(vertical = 14.dp),
                        color = appColor,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                    )
                }

                // Always shown, in both modes, and it pushes the registration screen on top of
                // this one rather than replacing it.
                Text(
                    text = "还没有商家账号？去注册",
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp)
                        .clickableNoRipple { AppNavigator.push(ShopMerchantRegisterScreen()) },
                    color = ShopColors.accent, fontSize = 13.sp,
                )
            }
        }
    }
}

/**
 * Shared by the agreement row text and the agreement page title, so the two always match.
 */
private const val SHOP_MERCHANT_AGREEMENT_NAME = "荟音商城商家入驻协议"

/**
 * Two tabs of equal width, each given weight(1f). Each tab sends its own fixed mode to onSelect,
 * and active is true for exactly one of them because it is derived from a single mode value.
 */
@Composable
fun LoginModeTabs(mode: MerchantLoginMode, onSelect: (MerchantLoginMode) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        LoginModeTab("密码登录", mode == MerchantLoginMode.PASSWORD, { onSelect(MerchantLoginMode.PASSWORD) }, Modifier.weight(1f))
        LoginModeTab("验证码登录", mode == MerchantLoginMode.SMS, { onSelect(MerchantLoginMode.SMS) }, Modifier.weight(1f))
    }
}

/**
 * The active tab gets no click modifier, so tapping the mode that is already selected never calls
 * onSelect again. Only the background, text colour and weight show which tab is active.
 */
@Composable
private fun LoginModeTab(text: String, active: Boolean, onClick: () -> Unit, modifier: Modifier = Modifier) {
    Box(modifier.height(42.dp).background(if (active) ShopColors.accentSoft else ShopColors.cardBg, RoundedCornerShape(10.dp)).then(if (active) Modifier else Modifier.clickableNoRipple(onClick)), contentAlignment = Alignment.Center) {
        Text(text, color = if (active) ShopColors.accent else ShopColors.subText, fontSize = 14.sp, fontWeight = if (active) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/**
 * The label is chosen in priority order: sending, then countdown, then the default. For example,
 * sending=false and countdown=42 gives "42s" and no click handler. With countdown=0, sending=false
 * and enabled=true the button becomes clickable. The fixed 98dp width and maxLines=1 keep every
 * label on one line.
 */
@Composable
fun SendCodeButton(enabled: Boolean, sending: Boolean, countdown: Int, onClick: () -> Unit) {
    val text = when { sending -> "发送中"; countdown > 0 -> "${countdown}s"; else -> "获取验证码" }
    val clickable = enabled && countdown == 0 && !sending
    Box(Modifier.height(44.dp).width(98.dp).background(if (clickable) ShopColors.accentSoft else ShopColors.tagBg, RoundedCornerShape(10.dp)).then(if (clickable) Modifier.clickableNoRipple(onClick) else Modifier), contentAlignment = Alignment.Center) {
        Text(text, color = if (clickable) ShopColors.accent else ShopColors.hintText, fontSize = 13.sp, fontWeight = FontWeight.Medium, maxLines = 1)
    }
}
