/*
 * Provides a verification-code button driven by a countdown flow and the group-buy merchant
 * registration form that uses it. The form collects every field and status flow from
 * GroupBuyMerchantRegisterScreenModel, sends edits back through its change callbacks, and calls
 * sendRegisterCode, setAgreed and submit on user actions. The submit button's enabled state is
 * computed on this screen from the collected values. When done turns true the screen replaces
 * itself with GroupBuyMerchantApplyScreen. When needRealname is true an extra button leads to
 * RealNameAuthScreen.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import kotlinx.coroutines.flow.StateFlow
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.KeepMerchantFlowScreen
import com.telravo.app.features.merchant.components.MerchantAgreementRow
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.profile.settings.RealNameAuthScreen
import com.telravo.app.features.webview.ProtocolWebScreen

/** 获取验证码按钮：倒计时显示、发送中提示。 */
@Composable
fun GbMerchantSendCodeButton(
  enabled: Boolean,
  sending: Boolean,
  countdown: StateFlow<Int>,
  onClick: () -> Unit,
) {
  // Collected as state so each countdown tick recomposes the label.
  val sec by countdown.collectAsState()
  // Branch order matters: sending wins over the countdown, so sending with sec = 30 shows "发送中";
  // sec = 42 alone shows "42s"; sec = 0 shows the default label.
  val text = when {
    sending -> "发送中"
    sec > 0 -> "${sec}s"
    else -> "获取验证码"
  }
  // Requires the caller's enabled flag, a finished countdown and no send in progress; all three
  // must hold.
  val active = enabled && sec == 0 && !sending
  // The click handler is attached only when active, so taps during a countdown or a send do
  // nothing, and the colours switch to the muted tag and hint shades.
  Box(
    modifier = Modifier
      .size(98.dp, 44.dp)
      .background(
        if (active) GroupBuyColors.accentSoft else GroupBuyColors.tagBg,
        RoundedCornerShape(10.dp),
      )
      .let { if (active) it.groupBuyClickable(onClick = onClick) else it },
    contentAlignment = Alignment.Center,
  ) {
    Text(text = text, fontSize = 13.sp, color = if (active) GroupBuyColors.accent else GroupBuyColors.hintText, maxLines = 1)
  }
}

class GroupBuyMerchantRegisterScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model across recompositions, so field values survive
        // redraws.
        val model = rememberScreenModel { GroupBuyMerchantRegisterScreenModel() }
        val mobile by model.mobile.collectAsState()
        val code by model.code.collectAsState()
        val merchantName by model.merchantName.collectAsState()
        val providerCode by model.providerCode.collectAsState()
        val password by model.password.collectAsState()
        val confirm by model.confirm.collectAsState()
        val agreed by model.agreed.collectAsState()
        val sending by model.sending.collectAsState()
        val submitting by model.submitting.collectAsState()
        val error by model.error.collectAsState()
        val needRealname by model.needRealname.collectAsState()
        val done by model.done.collectAsState()

        KeepMerchantFlowScreen("gb_merchant_register")

        // After a successful registration, continue with the onboarding materials.
        LaunchedEffect(done) {
            // LaunchedEffect is keyed on done and runs again whenever it changes. Navigation
            // happens only on the true value, using replace where the agreement and real-name
            // pages use push.
            if (done) {
                AppNavigator.replace(GroupBuyMerchantApplyScreen())
            }
        }

        // Counts code characters, so "12345" keeps the button disabled and "123456" enables it.
        // Password and confirm only need to be non-empty: their match and the 8-32 rule from the
        // hint are not checked here. The invite code is not required.
        val canSubmit = mobile.isNotBlank() &&
            code.length >= 6 &&
            merchantName.isNotBlank() &&
            password.isNotEmpty() &&
            confirm.isNotEmpty() &&
            agreed &&
            !submitting

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(GroupBuyColors.pageBg)
        ) {
            // The back arrow pops this screen.
            GroupBuyTopBar("注册团购商家", { AppNavigator.pop() })
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Text(
                    text = "创建商家账号",
                    modifier = Modifier.padding(top = 6.dp),
                    color = GroupBuyColors.titleText,
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = "注册前需完成实名认证；注册后会绑定当前荟音账号。注册后还需提交营业执照等入驻资料，审核通过才能上架团购商品。",
                    color = GroupBuyColors.subText,
                    fontSize = 13.sp,
                    lineHeight = 19.sp
                )
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp)
                ) {
                    MerchantFormRow("手机号") {
                        MerchantField(
                            mobile,
                            model::onMobileChange,
                            "请输入手机号",
                            keyboardType = KeyboardType.Phone
                        )
                    }
                    MerchantFormRow("验证码") {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            MerchantField(
                                code,
                                model::onCodeChange,
                                "6 位验证码",
                                Modifier.weight(1f),
                                KeyboardType.Number
                            )
                            Spacer(Modifier.width(10.dp))
                            // Enabled as soon as mobile is non-blank; the number's format is not
                            // checked on this screen.
                            GbMerchantSendCodeButton(
                                mobile.isNotBlank(),
                                sending,
                                model.countdown,
                                { model.sendRegisterCode() }
                            )
                        }
                    }
                    MerchantFormRow("商家名称") {
                        MerchantField(merchantName, model::onMerchantNameChange, "用于展示的店铺/品牌名")
                    }
                    // Optional field: its value plays no part in canSubmit.
                    MerchantFormRow("邀请码") {
                        MerchantField(providerCode, model::onProviderCodeChange, "服务商邀请码（选填）")
                    }
                    Text(
                        text = "填写后注册成功会向该服务商发起绑定申请，需服务商确认后生效；不填不影响注册。",
                        modifier = Modifier.padding(start = 76.dp, top = 2.dp, bottom = 6.dp),
                        color = GroupBuyColors.hintText,
                        fontSize = 12.sp,
                        lineHeight = 17.sp
                    )
                    MerchantFormRow("密码") {
                        GbMerchantPasswordField(password, model::onPasswordChange, "8-32 位，含字母和数字")
                    }
                    MerchantFormRow("确认密码") {
                        GbMerchantPasswordField(confirm, model::onConfirmChange, "再次输入密码")
                    }
                }

                // The checkbox writes through setAgreed, and the title link opens the agreement
                // page built from AppConfig.Api.baseUrl plus a fixed path.
                MerchantAgreementRow(
                    "荟音团购商家入驻协议",
                    agreed,
                    { model.setAgreed(it) },
                    {
                        AppNavigator.push(
                            ProtocolWebScreen(
                                AppConfig.Api.baseUrl + "/agreements/groupbuy-merchant-service",
                                "荟音团购商家入驻协议"
                            )
                        )
                    }
                )
                // Shows the model's error text, such as a failed send or submit.
                MerchantErrorLine(error)

                // Shown in addition to the submit button, not in place of it, whenever the model
                // reports that real-name verification is needed.
                if (needRealname) {
                    MerchantPrimaryButton(
                        "去完成实名认证",
                        onClick = { AppNavigator.push(RealNameAuthScreen()) }
                    )
                }

                // canSubmit already includes !submitting, so the button is disabled during a
                // submission and a second tap cannot send another request.
                MerchantPrimaryButton(
                    "注册并完善入驻资料",
                    enabled = canSubmit,
                    loading = submitting,
                    onClick = { model.submit() }
                )

                // Switches to the login screen with replace, so this form and the login screen
                // swap places instead of stacking.
                Text(
                    text = "已有团购商家账号？去登录",
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .padding(top = 4.dp)
                        .groupBuyClickable { AppNavigator.replace(GroupBuyMerchantLoginScreen()) },
                    color = GroupBuyColors.accent,
                    fontSize = 13.sp
                )
            }
        }
    }
}
