/*
 * Decides which group-buy merchant screen comes next by watching the ScreenModel's loading, error
 * and target states. Once target holds one of four known codes, it navigates to the matching
 * screen. Until then it shows a loading indicator. When error is non-blank, it shows an error
 * panel whose retry button calls check again.
 */
package com.telravo.app.features.groupbuy.merchant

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
import androidx.compose.ui.text.font.FontWeight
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
import com.telravo.app.features.merchant.components.MerchantSecondaryButton

/**
 * These codes are compared with the model's target value. Any other value matches no branch below
 * and leaves this screen showing.
 */
private const val TARGET_AGREEMENT = 1
private const val TARGET_WORKBENCH = 2
private const val TARGET_APPLY = 3
private const val TARGET_REGISTER = 4

/**
 * 团购商家入口分支页。
 *
 * 根据 ScreenModel 给出的目标把自己替换为：
 * - 协议/登录
 * - 工作台
 * - 申请认证
 * - 创建店铺
 *
 * 出错时显示错误信息，可重试或返回；判定中显示加载。
 */
class GroupBuyMerchantEntryScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps the same model instance across recompositions, so its
        // collected states persist between redraws.
        val viewModel = rememberScreenModel { GroupBuyMerchantEntryScreenModel() }
        // Each collected state triggers recomposition whenever its flow emits a new value.
        val loading by viewModel.loading.collectAsState()
        val error by viewModel.error.collectAsState()
        val target by viewModel.target.collectAsState()

        // 分支决策出来后立即把自己从栈里替换成目标页，避免在本停靠点停留。
        LaunchedEffect(target) {
            when (target) {
                TARGET_AGREEMENT -> AppNavigator.replace(GroupBuyMerchantLoginScreen())
                TARGET_WORKBENCH -> AppNavigator.replace(GroupBuyMerchantWorkbenchScreen())
                TARGET_APPLY -> AppNavigator.replace(GroupBuyMerchantApplyScreen())
                TARGET_REGISTER -> AppNavigator.replace(GroupBuyMerchantRegisterScreen())
            }
        }

        Column(
            modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            // The back action pops the screen whether or not the check has finished.
            GroupBuyTopBar(title = "团购商家", { AppNavigator.pop() })

            // Only the error text picks the branch: a non-blank message shows the panel even while
            // loading is true. The effect above still runs no matter which branch is shown.
            if (error.isNotBlank()) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text(
                        "团购商家工作台",
                        fontSize = 20.sp,
                        fontWeight = FontWeight.Bold,
                        color = GroupBuyColors.titleText,
                        modifier = Modifier.padding(top = 40.dp),
                    )
                    Text(
                        "店铺由当前登录的荟音账号决定，切换荟音账号即切换店铺。",
                        fontSize = 13.sp,
                        color = GroupBuyColors.subText,
                    )
                    MerchantErrorLine(error)
                    // Retry is enabled only while loading is false and calls the model's check
                    // method directly.
                    MerchantPrimaryButton("重试", enabled = !loading, onClick = viewModel::check)
                    MerchantSecondaryButton("返回") { AppNavigator.pop() }
                }
            } else {
                // 分支判定中：展示加载，决策出来后上方 LaunchedEffect 立即把自己替换成目标页。
                GroupBuyLoading(Modifier.weight(1f))
            }
        }
    }
}
