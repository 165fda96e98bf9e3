/*
 * Sends a group-buy service-provider visitor to a login, workbench or application screen, chosen
 * by a target code that GroupBuyProviderEntryScreenModel publishes. Content collects the model's
 * loading, target and error flows. A LaunchedEffect reacts to the target by replacing this screen,
 * while the body shows either an error panel with retry and login actions or a loading indicator.
 */
package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantPrimaryButton

/**
 * These target codes are matched against the model's target flow in Content; any value other than
 * these three leads to no navigation.
 */
private const val TARGET_LOGIN     = 1

private const val TARGET_WORKBENCH = 2

private const val TARGET_APPLY     = 3

class GroupBuyProviderEntryScreen : Screen {
    @Composable
    override fun Content() {
        // rememberScreenModel keeps a single model instance for this screen across recompositions,
        // so the collected flows are not rebuilt on each redraw.
        val model = rememberScreenModel { GroupBuyProviderEntryScreenModel() }
        val loading by model.loading.collectAsState()
        val target by model.target.collectAsState()
        val error by model.error.collectAsState()

        // Because the effect is keyed on target, it restarts only when the code changes, so each
        // new destination is navigated to once rather than on every recomposition.
        LaunchedEffect(target) {
            when (target) {
                TARGET_LOGIN     -> AppNavigator.replace(GroupBuyProviderLoginScreen())
                TARGET_WORKBENCH -> AppNavigator.replace(GroupBuyProviderWorkbenchScreen())
                TARGET_APPLY     -> AppNavigator.replace(GroupBuyProviderApplyScreen())
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            GroupBuyTopBar(title = "团购服务商", onBack = { AppNavigator.pop() })
            // A non-blank error swaps the spinner for the panel, and an empty error string keeps
            // the loading view.
            if (error.isNotBlank()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("团购服务商工作台", color = GroupBuyColors.titleText, fontSize = 20.sp, fontWeight = androidx.compose.ui.text.font.FontWeight.Bold, modifier = Modifier.padding(top = 40.dp))
                    Text("服务商账号需绑定荟音账号；切换荟音账号后需重新进入。", color = GroupBuyColors.subText, fontSize = 13.sp)
                    MerchantErrorLine(error)
                    // Retry asks the model to run check again, and the login button delegates to
                    // the model's goLogin.
                    MerchantPrimaryButton("重试", onClick = { model.check() })
                    MerchantPrimaryButton("去登录", onClick = { model.goLogin() })
                }
            } else {
                // weight(1f) lets the indicator take all the height left under the top bar in the
                // parent Column.
                GroupBuyLoading(Modifier.weight(1f))
            }
        }
    }
}
