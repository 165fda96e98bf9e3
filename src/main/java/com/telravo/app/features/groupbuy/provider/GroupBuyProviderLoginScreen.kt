/*
 * Renders the provider login form and turns model state into navigation. Every field, the mode,
 * the busy flags, the agreement tick, the error and the target are collected from
 * GroupBuyProviderLoginScreenModel, and user input goes back through its change and action
 * methods. A password mode asks for an account and a password, and an SMS mode asks for a phone
 * number and a code. When target becomes 1 the screen replaces itself with the workbench, and when
 * it becomes 2 it replaces itself with the apply page. A quick-login row appears only when
 * AccountManager reports a signed-in app account, and it calls loginByApp.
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
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.merchant.GbMerchantPasswordField
import com.telravo.app.features.merchant.components.MerchantAgreementRow
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.webview.ProtocolWebScreen

/**
 * Mode values shared with the model: switchMode receives one of these, and the mode flow is
 * compared against them to pick the fields and to decide which validation canSubmit applies.
 */
private const val GB_PROVIDER_LOGIN = 0
private const val GB_PROVIDER_LOGIN_SMS = 1

/**
 * 团购服务商登录页：密码或短信验证码登录。
 * 已登录 App 账号可一键沿用。
 */
class GroupBuyProviderLoginScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps a single model instance across recompositions, so typed input
        // and in-flight requests survive them.
        val model = rememberScreenModel { GroupBuyProviderLoginScreenModel() }
        val account by model.account.collectAsState()
        val password by model.password.collectAsState()
        val code by model.code.collectAsState()
        val mode by model.mode.collectAsState()
        val sending by model.sending.collectAsState()
        val submitting by model.submitting.collectAsState()
        val appSubmitting by model.appSubmitting.collectAsState()
        val error by model.error.collectAsState()
        val agreed by model.agreed.collectAsState()
        val target by model.target.collectAsState()

        // 1：进入工作台；2：进入入驻申请
        LaunchedEffect(target) {
            // Reruns each time target changes. Values other than 1 and 2, such as the initial
            // state, trigger no navigation. Both branches use replace rather than the push used
            // for the other links on this screen.
            when (target) {
                1 -> AppNavigator.replace(GroupBuyProviderWorkbenchScreen())
                2 -> AppNavigator.replace(GroupBuyProviderApplyScreen())
            }
        }

        // The if-expression is the last operand of the && chain, so both agreed and not submitting
        // must hold before the mode check counts. In password mode, account "abc" with an empty
        // password gives false. In SMS mode, code "12345" gives false and "123456" gives true.
        // Only the code's length is checked here, not that it is all digits. appSubmitting is not
        // part of this condition.
        val canSubmit = agreed && !submitting && if (mode == GB_PROVIDER_LOGIN) {
            account.isNotBlank() && password.isNotBlank()
        } else {
            account.isNotBlank() && code.length >= 6
        }
        // Read from AccountManager during composition, not collected from the model. It only
        // decides whether the quick-login row is drawn.
        val loggedIn = AccountManager.isLoggedIn()
        Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(title = "团购服务商登录", onBack = { AppNavigator.pop() })
            Column(
                Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    "荟音团购 · 服务商中心",
                    color = GroupBuyColors.titleText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 10.dp),
                )
                Text(
                    "手机号或荟音号登录，密码沿用服务商密码或已绑定的荟音账号密码。" +
                        "服务商负责在自己服务的区县内拓展商家、代商家提交入驻，" +
                        "并按有效交易获得佣金。",
                    color = GroupBuyColors.subText,
                    fontSize = 13.sp,
                    lineHeight = 19.sp,
                )
                // 登录方式切换：密码登录 / 验证码登录
                Row(
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Both tabs share one row with weight 1f, so they split the width equally.
                    // Selection is derived from mode, not kept in the tab.
                    GbProviderTab("密码登录", mode == GB_PROVIDER_LOGIN, { model.switchMode(GB_PROVIDER_LOGIN) },
                        Modifier.weight(1f))
                    GbProviderTab("验证码登录", mode == GB_PROVIDER_LOGIN_SMS, { model.switchMode(GB_PROVIDER_LOGIN_SMS) },
                        Modifier.weight(1f))
                }
                Column(
                    Modifier.fillMaxWidth()
                        .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                ) {
                    // Both branches bind the same account value and onAccountChange, so one field
                    // backs both the login name in password mode and the phone number in SMS mode.
                    // Only the label, hint and keyboard type differ.
                    if (mode == GB_PROVIDER_LOGIN) {
                        MerchantFormRow("手机号/荟音号") {
                            // KeyboardType.Text is used because this field accepts a login ID as
                            // well as a phone number, while the SMS branch uses
                            // KeyboardType.Phone.
                            MerchantField(
                                account,
                                model::onAccountChange,
                                "手机号 或 荟音号",
                                keyboardType = KeyboardType.Text,
                            )
                        }
                        MerchantFormRow("密码") {
                            GbMerchantPasswordField(
                                password,
                                model::onPasswordChange,
                                "服务商密码或荟音账号密码",
                            )
                        }
                    } else {
                        MerchantFormRow("手机号") {
                            MerchantField(
                                account,
                                model::onAccountChange,
                                "请输入手机号",
                                keyboardType = KeyboardType.Phone,
                            )
                        }
                        MerchantFormRow("验证码") {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Weight 1f lets the code field take the space left after the
                                // 10.dp spacer and the send button.
                                MerchantField(
                                    code,
                                    model::onCodeChange,
                                    "6 位验证码",
                                    Modifier.weight(1f),
                                    KeyboardType.Number,
                                )
                                Spacer(Modifier.width(10.dp))
                                // The button is enabled as soon as account is non-blank and no
                                // send is in progress, so the phone format is not checked here.
                                // countdown is passed as model.countdown directly, not through
                                // collectAsState like the other values.
                                GbProviderSendCodeButton(
                                    enabled = account.isNotBlank() && !sending,
                                    sending = sending,
                                    countdown = model.countdown,
                                    onClick = { model.sendLoginCode() },
                                )
                            }
                        }
                    }
                }
                // Shows the model's error text. The model sets and clears it through its own
                // actions.
                MerchantErrorLine(error)
                // Opens the agreement page by appending a fixed path to the configured API base
                // URL. Ticking the box only calls setAgreed, and canSubmit reads the result.
                MerchantAgreementRow(
                    text = "荟音团购服务商合作协议",
                    checked = agreed,
                    onCheckedChange = { model.setAgreed(it) },
                    onOpen = {
                        AppNavigator.push(
                            ProtocolWebScreen(
                                AppConfig.Api.baseUrl + "/agreements/groupbuy-provider-service",
                                "荟音团购服务商合作协议",
                            ),
                        )
                    },
                )
                // Both the enabled and the loading state follow submitting, so the button cannot
                // start a second submit while one is running.
                MerchantPrimaryButton(
                    text = "登录",
                    enabled = canSubmit,
                    loading = submitting,
                    onClick = { model.submit() },
                )
                // Hidden entirely when no app account is signed in, so loginByApp can only be
                // reached from here when isLoggedIn returned true.
                if (loggedIn) {
                    Text(
                        if (appSubmitting) "正在使用荟音账号登录…" else "使用当前荟音账号快捷登录",
                        color = if (appSubmitting) GroupBuyColors.hintText else GroupBuyColors.accent,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Medium,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth()
                            .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
                            .then(
                                if (appSubmitting) Modifier else Modifier.groupBuyClickable {
                                    // While appSubmitting is true, a plain Modifier replaces the
                                    // clickable, so taps are ignored until the request ends. The
                                    // clickable comes before the padding, so the whole padded row
                                    // responds to taps.
                                    model.loginByApp()
                                },
                            )
                            .padding(vertical = 14.dp),
                    )
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(
                        "注册成为服务商",
                        color = GroupBuyColors.accent,
                        fontSize = 13.sp,
                        modifier = Modifier.groupBuyClickable {
                            // Uses push, unlike the target navigation, so the register and
                            // reset-password pages are laid on top of this login screen.
                            AppNavigator.push(GroupBuyProviderRegisterScreen())
                        },
                    )
                    Text(
                        "忘记密码？",
                        color = GroupBuyColors.subText,
                        fontSize = 13.sp,
                        modifier = Modifier.groupBuyClickable {
                            AppNavigator.push(GroupBuyProviderResetPasswordScreen())
                        },
                    )
                }
                Text(
                    "注册需选择服务的区县并提交资质资料，平台审核通过后才能在对应区县拓展商家。" +
                        "每个区县的服务商名额由平台设定，名额已满时无法注册。",
                    color = GroupBuyColors.hintText,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
            }
        }
    }

}
