/*
 * Renders a merchant sign-up form whose values all live as state flows in
 * ShopMerchantRegisterScreenModel. Each input hands edits to a model change handler, and the
 * screen reads the values back through collectAsState, so the model is the only source of truth.
 * The screen itself runs only length and match checks to enable the submit button. Sending the
 * code and submitting are left to the model. When the model's done flag turns true, an effect
 * replaces this screen with MerchantApplyScreen, so the form is not left on the back stack.
 */
package com.telravo.app.features.merchant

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
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.merchant.components.MerchantAgreementRow
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.ShopTopBar
import com.telravo.app.features.shop.components.clickableNoRipple
import com.telravo.app.features.shop.components.shopCardShape
import com.telravo.app.features.webview.ProtocolWebScreen
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape

class ShopMerchantRegisterScreen : Screen {
    @Composable
    override fun Content() {
        // The model is created once for this screen and reused on every recomposition, so typed
        // values, the countdown and the flags survive redraws.
        val model = rememberScreenModel { ShopMerchantRegisterScreenModel() }
        val mobile by model.mobile.collectAsState()
        val code by model.code.collectAsState()
        val merchantName by model.merchantName.collectAsState()
        val password by model.password.collectAsState()
        val confirm by model.confirm.collectAsState()
        val agreed by model.agreed.collectAsState()
        val sending by model.sending.collectAsState()
        val submitting by model.submitting.collectAsState()
        val countdown by model.countdown.collectAsState()
        val error by model.error.collectAsState()
        val done by model.done.collectAsState()
        val registeredShopName by model.registeredShopName.collectAsState()

        KeepMerchantFlowScreen(id = "shop_register")

        // Keyed on done, so the effect runs on the first composition and again whenever done
        // changes, but it navigates only when done is true. The shop name prefers the model's
        // registeredShopName and falls back to the trimmed local field when that is blank:
        // registeredShopName "" with field " Tea " gives "Tea".
        LaunchedEffect(done) {
            if (done) {
                AppNavigator.replace(
                    MerchantApplyScreen(
                        initialShopName = registeredShopName.ifBlank { merchantName.trim() },
                    ),
                )
            }
        }

        // Only lengths and equality are checked here, not character content. For example, an
        // 11-character mobile, a 6-character code, name " ab " (trims to 2), password "abcdefgh"
        // (8) with a matching confirm, agreed, and no submit in flight enables the button. A name
        // " a " trims to 1 and keeps it disabled. Including !submitting keeps the button disabled
        // while a request is running, which blocks double submits.
        val canSubmit =
            mobile.length == SHOP_MERCHANT_MOBILE_LENGTH &&
                code.length == SHOP_MERCHANT_CODE_LENGTH &&
                merchantName.trim().length in SHOP_MERCHANT_NAME_MIN..SHOP_MERCHANT_NAME_MAX &&
                password.length in SHOP_MERCHANT_PASSWORD_MIN..SHOP_MERCHANT_PASSWORD_MAX &&
                confirm == password &&
                agreed &&
                !submitting

        Column(Modifier.fillMaxSize().background(ShopColors.pageBg)) {
            ShopTopBar(title = "注册商城商家", onBack = { AppNavigator.pop() })
            Column(
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    "创建荟音账号并注册为商城商家",
                    color = ShopColors.titleText,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 6.dp),
                )
                Text(
                    "注册后还需提交店铺资料，平台审核通过才能开店。",
                    color = ShopColors.subText,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
                Column(
                    Modifier
                        .fillMaxWidth()
                        .background(ShopColors.cardBg, shopCardShape)
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    MerchantFormRow("手机号") {
                        MerchantField(
                            mobile,
                            model::onMobileChange,
                            "请输入手机号",
                            keyboardType = KeyboardType.Phone,
                        )
                    }
                    MerchantFormRow("验证码") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            MerchantField(
                                code,
                                model::onCodeChange,
                                "6 位验证码",
                                modifier = Modifier.weight(1f),
                                keyboardType = KeyboardType.Number,
                            )
                            Spacer(Modifier.width(10.dp))
                            // This enabled flag only checks that the mobile has exactly 11
                            // characters. The button also blocks itself while a send is in
                            // progress or a countdown is running.
                            ShopRegisterSendCodeButton(
                                enabled = mobile.length == SHOP_MERCHANT_MOBILE_LENGTH,
                                sending = sending,
                                countdown = countdown,
                                onClick = { model.sendRegisterCode() },
                            )
                        }
                    }
                    MerchantFormRow("商家名称") {
                        MerchantField(
                            merchantName,
                            model::onMerchantNameChange,
                            "用于展示的店铺/品牌名",
                        )
                    }
                    MerchantFormRow("密码") {
                        MerchantField(
                            password,
                            model::onPasswordChange,
                            "8-16 位密码",
                            keyboardType = KeyboardType.Password,
                            visualTransformation = PasswordVisualTransformation(),
                        )
                    }
                    MerchantFormRow("确认密码") {
                        MerchantField(
                            confirm,
                            model::onConfirmChange,
                            "再次输入密码",
                            keyboardType = KeyboardType.Password,
                            visualTransformation = PasswordVisualTransformation(),
                        )
                    }
                }
                // Pushing rather than replacing keeps this form and its model under the agreement
                // page, so going back returns to the filled-in fields.
                MerchantAgreementRow(
                    text = "荟音商城商家入驻协议",
                    checked = agreed,
                    onCheckedChange = { model.setAgreed(it) },
                    onOpen = {
                        AppNavigator.push(
                            ProtocolWebScreen(
                                "${AppConfig.Api.baseUrl}/agreements/shop-merchant-service",
                                "荟音商城商家入驻协议",
                            ),
                        )
                    },
                )
                MerchantErrorLine(error)
                // The loading flag mirrors submitting. canSubmit is already false while
                // submitting, so the button is both busy and disabled during a request.
                MerchantPrimaryButton(
                    "注册并完善入驻资料",
                    enabled = canSubmit,
                    loading = submitting,
                    onClick = { model.submit() },
                )
                // Pops back to whatever screen pushed this one, on the assumption that the login
                // screen sits below it.
                Text(
                    "已有商家账号？去登录",
                    color = ShopColors.accent,
                    fontSize = 13.sp,
                    modifier =
                        Modifier
                            .align(Alignment.CenterHorizontally)
                            .padding(top = 4.dp)
                            .clickableNoRipple { AppNavigator.pop() },
                )
            }
        }
    }
}

/**
 * A fixed-size 98x44 dp box whose label, colors and click handling all come from three inputs.
 * Nothing is remembered inside it; it redraws from whatever the caller passes.
 */
@Composable
internal fun ShopRegisterSendCodeButton(
    enabled: Boolean,
    sending: Boolean,
    countdown: Int,
    onClick: () -> Unit
) {
    // Sending takes priority over the countdown. With sending false and countdown 42 the label
    // reads "42s", and with both at zero it shows the default prompt.
    val text = when {
        sending -> "发送中"
        countdown > 0 -> "${countdown}s"
        else -> "获取验证码"
    }
    // Clicking requires a countdown of exactly 0. A negative countdown would show the default
    // label but still leave the button unclickable.
    val clickable = enabled && countdown == 0 && !sending
    Box(
        modifier = Modifier
            .size(width = 98.dp, height = 44.dp)
            .background(
                if (clickable) ShopColors.accentSoft else ShopColors.tagBg,
                RoundedCornerShape(10.dp)
            )
            .then(if (clickable) Modifier.clickableNoRipple(onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            color = if (clickable) ShopColors.accent else ShopColors.hintText,
            maxLines = 1
        )
    }
}

private val SHOP_MERCHANT_AGREEMENT_NAME = "示例商城商家入驻协议"
/**
 * Both name bounds are inclusive and apply to the trimmed name, so surrounding spaces do not count
 * toward either limit.
 */
private const val SHOP_MERCHANT_NAME_MIN = 2
private const val SHOP_MERCHANT_NAME_MAX = 64
/**
 * Must match the "6 位" hint on the code field. Changing one without the other leaves users unable
 * to enable submit.
 */
private const val SHOP_MERCHANT_CODE_LENGTH = 6
/**
 * Gates both the send-code button and the submit check. A mobile typed with spaces or a country
 * prefix will not reach exactly 11 characters.
 */
private const val SHOP_MERCHANT_MOBILE_LENGTH = 11
/**
 * The password bounds are inclusive, so 8 and 16 characters both pass. The field hint text states
 * the same 8–16 range and needs to stay in step with these values.
 */
private const val SHOP_MERCHANT_PASSWORD_MIN = 8
private const val SHOP_MERCHANT_PASSWORD_MAX = 16
