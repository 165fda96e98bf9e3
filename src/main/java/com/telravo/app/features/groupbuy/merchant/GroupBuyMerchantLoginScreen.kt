/*
 * Renders the group-buy merchant entry page, where the signed-in account's phone number identifies
 * the shop and no shop name is typed. The screen collects state flows from its screen model, picks
 * one of four action areas from them, and sends taps back to the model through setAgreed,
 * agreeAndEnter and enter. Leaving the page is handled by an effect keyed on the model's target
 * value, so the model decides the destination and the screen only performs the navigation.
 */
package com.telravo.app.features.groupbuy.merchant

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import com.telravo.app.features.merchant.components.MerchantAgreementRow
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.webview.ProtocolWebScreen

/**
 * 团购商家入口。
 *
 * 账号本身即是身份；页面**不再填写店铺名称**（店铺名是注册字段，在
 * [GroupBuyMerchantRegisterScreen] 录入）。
 *
 * 页面根据状态展示：
 *
 * - 还没有团购店铺——引回"注册团购商家"（[GroupBuyMerchantRegisterScreen]）；
 * - 需要同意入驻协议——展示协议勾选行与"进入团购商家"按钮；
 * - 正在进入——展示提示；否则展示"重试"。
 */
class GroupBuyMerchantLoginScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model instance for this screen across recompositions, so
        // the collected flows below keep their values when the UI redraws.
        val model = rememberScreenModel { GroupBuyMerchantLoginScreenModel() }
        val agreed by model.agreed.collectAsState()
        val needAgreement by model.needAgreement.collectAsState()
        val submitting by model.submitting.collectAsState()
        val needRegister by model.needRegister.collectAsState()
        val error by model.error.collectAsState()
        // target is the only flow that drives navigation; the other five only choose what is
        // drawn.
        val target by model.target.collectAsState()

        // target 为 1 跳工作台，为 2 跳入驻申请页
        LaunchedEffect(target) {
            // The effect restarts each time target changes. Values other than 1 and 2, including
            // whatever the model starts with, match no branch and navigate nowhere.
            when (target) {
                1 -> AppNavigator.replace(GroupBuyMerchantWorkbenchScreen())
                2 -> AppNavigator.replace(GroupBuyMerchantApplyScreen())
            }
        }

        // Read directly from AccountManager rather than from the model, so it reflects the account
        // at the time of each recomposition.
        val currentPhone = AccountManager.currentPhone

        Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
            GroupBuyTopBar(title = "团购商家", onBack = { AppNavigator.pop() })
            Column(
                modifier = Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Text(
                    "荟音团购 · 商家工作台",
                    color = GroupBuyColors.titleText,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.padding(top = 10.dp),
                )

                // 身份说明：账号本身即是身份，店铺不再手填
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(GroupBuyColors.cardBg, RoundedCornerShape(12.dp))
                        .padding(horizontal = 16.dp, vertical = 16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "正在使用当前荟音账号进入…",
                        color = GroupBuyColors.titleText,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // ifBlank also catches a phone value made only of whitespace, not just an
                    // empty one, and shows the fallback label instead.
                    Text(
                        "账号：" + currentPhone.ifBlank { "未获取到手机号" },
                        color = GroupBuyColors.subText,
                        fontSize = 13.sp,
                    )
                    Text(
                        "店铺由当前登录的荟音账号决定，切换荟音账号即切换店铺。",
                        color = GroupBuyColors.hintText,
                        fontSize = 12.sp,
                        lineHeight = 18.sp,
                    )
                }

                // The error line is hidden while the agreement step is shown, so an error only
                // appears with the register, progress or retry states.
                if (!needAgreement) MerchantErrorLine(error)
                // The branches are tested in order. When needRegister and needAgreement are both
                // true, only the register prompt is shown. When needAgreement and submitting are
                // both true, the agreement row is shown instead of the progress text.
                when {
                    // 还没有团购商家店铺 → 引回注册页
                    needRegister -> {
                        Text("当前荟音账号还没有入驻团购商家。", color = GroupBuyColors.subText, fontSize = 13.sp, lineHeight = 19.sp)
                        MerchantPrimaryButton("注册团购商家", onClick = { AppNavigator.push(GroupBuyMerchantRegisterScreen()) })
                    }
                    // 需要同意《荟音团购商家入驻协议》后才能进入
                    needAgreement -> {
                        // The checkbox state comes from the model's agreed flow, and toggling it
                        // goes through setAgreed, so the row never holds its own copy.
                        MerchantAgreementRow(
                            "荟音团购商家入驻协议",
                            agreed,
                            { model.setAgreed(it) },
                            onOpen = {
                                AppNavigator.push(
                                    com.telravo.app.features.webview.ProtocolWebScreen(
                                        AppConfig.Api.baseUrl + "/agreements/groupbuy-merchant-service",
                                        "荟音团购商家入驻协议",
                                    ),
                                )
                            },
                        )
                        // The button stays disabled until the agreement is checked. Entering
                        // therefore always goes through agreeAndEnter, never through plain enter.
                        MerchantPrimaryButton("进入团购商家", enabled = agreed, onClick = { model.agreeAndEnter() })
                    }
                    // This branch shows only a text label with no button, so the user cannot start
                    // a second entry while one is running.
                    submitting -> Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) { Text("正在进入…", color = GroupBuyColors.hintText, fontSize = 13.sp) }
                    else -> MerchantPrimaryButton("重试", onClick = { model.enter() })
                }

                Text(
                    "注册团购商家需提交入驻资料，平台审核通过后即可开始经营。",
                    color = GroupBuyColors.hintText,
                    fontSize = 12.sp,
                    lineHeight = 18.sp,
                )
                // This link is drawn in every state, including the register prompt, and pushes the
                // reset screen on top of this one.
                Text(
                    "忘记密码？",
                    color = GroupBuyColors.subText,
                    fontSize = 13.sp,
                    modifier = Modifier.groupBuyClickable { AppNavigator.push(GroupBuyMerchantResetPasswordScreen()) },
                )
            }
        }
    }
}
