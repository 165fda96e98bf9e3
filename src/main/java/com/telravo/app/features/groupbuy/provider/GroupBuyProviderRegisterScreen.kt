/*
 * Shows a single scrolling form for registering a group-buy service provider, with every field
 * read from and written back to a screen model's state flows. The composable only renders that
 * state and forwards edits, code requests, provider-type picks, agreement toggles and submit to
 * the model. The submit button is enabled by a local validity check computed on each
 * recomposition. A launched effect keyed on the model's done flag calls navigateToApplyIfDone. A
 * region picker sheet is drawn over the form while a local flag is set, and its picked region goes
 * to the model's setRegion.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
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
import com.telravo.app.features.merchant.KeepMerchantFlowScreen
import com.telravo.app.features.merchant.components.MerchantAgreementRow
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantField
import com.telravo.app.features.merchant.components.MerchantFormRow
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.webview.ProtocolWebScreen

class GroupBuyProviderRegisterScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel ties the model to this screen, so typed input and in-flight flags
        // survive recomposition rather than resetting on every redraw.
        val model: GroupBuyProviderRegisterScreenModel = rememberScreenModel { GroupBuyProviderRegisterScreenModel() }
        val mobile by model.mobile.collectAsState()
        val code by model.code.collectAsState()
        val password by model.password.collectAsState()
        val confirm by model.confirm.collectAsState()
        val providerName by model.providerName.collectAsState()
        val providerType by model.providerType.collectAsState()
        val region by model.region.collectAsState()
        val sending by model.sending.collectAsState()
        val submitting by model.submitting.collectAsState()
        val error by model.error.collectAsState()
        val agreed by model.agreed.collectAsState()
        // Kept as a State object rather than a delegated value because navigateToApplyIfDone takes
        // the State itself; done.value is still read here as the effect key.
        val done = model.done.collectAsState()
        // Picker visibility lives only in this composable, not in the model, and starts hidden
        // each time the screen content is first composed.
        var showRegionPicker by remember { mutableStateOf(false) }

        // Read during composition and used only to decide whether to show the unbound-account
        // banner below.
        val loggedIn = AccountManager.isLoggedIn()
        KeepMerchantFlowScreen("gb_provider_register")
        // Keyed on done, so the screen goes on to the apply page once when done turns true.
        LaunchedEffect(done.value) { navigateToApplyIfDone(done) }
        // Example: mobile "13800000000" (11 chars), code "123456", password and confirm both
        // "abc123", a non-blank name, a chosen region and agreed true give valid == true; a
        // 10-digit mobile or a 5-char password makes it false. Region only has to be non-null
        // here, and open and remaining are shown to the user below but are not part of this check.
        val valid = agreed && !submitting && mobile.length == 11 && code.length == 6 &&
            password.length >= 6 && password == confirm && providerName.isNotBlank() && region != null

        // The outer Box lets the region picker sheet at the end draw on top of the whole page
        // instead of inside the scrolling column.
        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
                GroupBuyTopBar("注册团购服务商", { AppNavigator.pop() })
                // Padding is applied after verticalScroll, so it sits inside the scrolled content
                // and scrolls with it.
                Column(
                    modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp),
                ) {
                    Text(
                        "选择服务区县，拓展你的商家",
                        modifier = Modifier.padding(top = 10.dp),
                        color = GroupBuyColors.titleText,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "注册时就要选定服务的区县：之后只能在该区县内拓展商家、代商家提交入驻。" +
                            "每个区县的服务商名额由平台设定。",
                        color = GroupBuyColors.subText,
                        fontSize = 13.sp,
                        lineHeight = 19.sp,
                    )
                    // The warning banner is shown only to users who are not logged in.
                    if (!loggedIn) {
                        Text(
                            "当前未登录澄禾账号：注册后需在入驻资料页用手机号 + 验证码绑定一个已完成实名认证的" +
                                "澄禾账号，否则无法在 App 内管理服务商。",
                            modifier = Modifier.fillMaxWidth().background(GroupBuyColors.accentSoft, RoundedCornerShape(10.dp)).padding(12.dp),
                            color = GroupBuyColors.accent,
                            fontSize = 12.sp,
                            lineHeight = 18.sp,
                        )
                    }

                    GbProviderFormTitle("服务商账号")
                    Column(
                        Modifier.fillMaxWidth().background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    ) {
                        MerchantFormRow("手机号") {
                            MerchantField(mobile, model::onMobileChange, "服务商登录手机号", keyboardType = KeyboardType.Phone)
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
                                // The send button is enabled only when the mobile has exactly 11
                                // characters and no send is already running; the countdown is
                                // passed as the model's own object, not a collected value.
                                GbProviderSendCodeButton(mobile.length == 11 && !sending, sending, model.countdown, model::sendCode)
                            }
                        }
                        MerchantFormRow("登录密码") {
                            GbMerchantPasswordField(password, model::onPasswordChange, "至少 6 位")
                        }
                        MerchantFormRow("确认密码") {
                            GbMerchantPasswordField(confirm, model::onConfirmChange, "再次输入密码")
                        }
                    }

                    GbProviderFormTitle("服务商主体")
                    Column(
                        Modifier.fillMaxWidth().background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                    ) {
                        MerchantFormRow("服务商名称") {
                            MerchantField(providerName, model::onProviderNameChange, "对外展示名称，如「西湖优选」")
                        }
                        MerchantFormRow("主体类型") {
                            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                                // Provider type is stored as 1 or 2; each tab is selected by
                                // equality, so any other stored value leaves both tabs unselected.
                                GbProviderTab("企业", providerType == 1, { model.setProviderType(1) }, Modifier.weight(1f))
                                GbProviderTab("个体工商户", providerType == 2, { model.setProviderType(2) }, Modifier.weight(1f))
                            }
                        }
                    }

                    GbProviderFormTitle("服务区县")
                    // The whole card is the tap target for opening the picker; clickable is added
                    // before padding, so the padded area also responds.
                    Column(
                        modifier = Modifier.fillMaxWidth().background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
                            .then(Modifier.groupBuyClickable { showRegionPicker = true })
                            .padding(horizontal = 14.dp, vertical = 14.dp),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text(
                                    region?.displayName ?: "请选择省 / 市 / 区县",
                                    color = if (region == null) GroupBuyColors.hintText else GroupBuyColors.titleText,
                                    fontSize = 15.sp,
                                    fontWeight = if (region == null) FontWeight.Normal else FontWeight.SemiBold,
                                )
                                Spacer(Modifier.height(4.dp))
                                // Branches are checked in order: no region, then a closed region,
                                // then a full one. For example, an open region with remaining 0
                                // and maxProviders 5 shows the full-quota text with limit 5, while
                                // remaining 2 shows the "2 / 5" quota line.
                                Text(
                                    when {
                                        region == null -> "注册后不可自行修改服务范围"
                                        // The !! operators are used because region is a delegated
                                        // property, which Kotlin will not smart-cast after the
                                        // null check above.
                                        !region!!.open -> "该区县暂未开放服务商申请，请换一个区县"
                                        region!!.remaining <= 0 -> "该区县名额已满（上限 ${region!!.maxProviders}），请换一个区县"
                                        else -> "该区县剩余名额 ${region!!.remaining} / 上限 ${region!!.maxProviders}"
                                    },
                                    color = when {
                                        region == null -> GroupBuyColors.hintText
                                        // Secondary text colour is used only for an open region
                                        // with quota left; a closed or full region falls through
                                        // to the accent colour to flag it.
                                        region!!.open && region!!.remaining > 0 -> GroupBuyColors.subText
                                        else -> GroupBuyColors.accent
                                    },
                                    fontSize = 12.sp,
                                )
                            }
                            Text("更换", color = GroupBuyColors.accent, fontSize = 13.sp)
                        }
                    }

                    MerchantErrorLine(error)
                    // The agreement link opens a protocol web page whose address is built from the
                    // configured API base URL.
                    MerchantAgreementRow("澄禾团购服务商合作协议", agreed, { model.setAgreed(it) }, {
                        AppNavigator.push(
                            ProtocolWebScreen(AppConfig.Api.baseUrl + "/agreements/groupbuy-provider-service", "澄禾团购服务商合作协议"),
                        )
                    })
                    // The button's loading state follows submitting, and the same flag also
                    // disables it through valid while a submit is running.
                    MerchantPrimaryButton("注册并提交入驻资料", enabled = valid, loading = submitting, onClick = model::submit)

                    Text(
                        "注册只占用区县名额，还需在入驻资料页上传营业执照等资质，平台审核通过后才能开始拓展商家并获得佣金。",
                        color = GroupBuyColors.hintText,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                    Spacer(Modifier.height(12.dp))
                }
            }
            // The sheet gets the current region's province, city and district codes, or empty
            // strings when none is chosen. It is removed only when onDismiss clears the flag.
            if (showRegionPicker) {
                GroupBuyProviderRegionPickerSheet(
                    initialProvinceCode = region?.provinceCode.orEmpty(),
                    initialCityCode = region?.cityCode.orEmpty(),
                    initialDistrictCode = region?.code.orEmpty(),
                    onDismiss = { showRegionPicker = false },
                    onPicked = model::setRegion,
                )
            }
        }
    }
}
