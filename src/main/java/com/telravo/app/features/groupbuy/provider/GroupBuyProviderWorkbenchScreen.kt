package com.telravo.app.features.groupbuy.provider

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.groupbuy.GroupBuyRefreshOnReturn
import com.telravo.app.features.groupbuy.components.GroupBuyColors
import com.telravo.app.features.groupbuy.components.GroupBuyLoading
import com.telravo.app.features.groupbuy.components.GroupBuyTopBar
import com.telravo.app.features.groupbuy.merchant.GbMerchantCard
import com.telravo.app.features.groupbuy.merchant.GbMerchantEntryCell
import com.telravo.app.features.groupbuy.merchant.GbMerchantSectionTitle
import com.telravo.app.features.merchant.components.MerchantErrorLine
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.miniprogram.MiniProgramMenuAction
import com.telravo.app.features.miniprogram.MiniProgramMenuActions

/** 服务商工作台首页 */
class GroupBuyProviderWorkbenchScreen : Screen {
  @Composable
  override fun Content() {
    // rememberScreenModel keeps one model across recompositions, so state and loads are not
    // restarted on every redraw.
    val model = rememberScreenModel { GroupBuyProviderWorkbenchScreenModel() }
    val loading by model.loading.collectAsState()
    val me by model.me.collectAsState()
    val dashboard by model.dashboard.collectAsState()
    val notices by model.notices.collectAsState()
    val error by model.error.collectAsState()
    val expired by model.expired.collectAsState()
    // Keyed on expired, so this runs again only when that flag changes. Using replace instead of
    // push removes the workbench from the back stack, so back cannot return to it after the
    // session ends.
    LaunchedEffect(expired) {
      if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen())
    }
    MiniProgramMenuActions(
      MiniProgramMenuAction("刷新", { model.load() }),
      MiniProgramMenuAction("退出登录", { model.logout() }, true),
    )
    // Reloads when the user comes back from a pushed screen, so changes made there appear here.
    GroupBuyRefreshOnReturn({ model.load() })
    Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
      GroupBuyTopBar(title = "服务商工作台", onBack = { AppNavigator.pop() })
      when {
        // The full-screen spinner shows only while no dashboard has loaded yet. Later reloads from
        // refresh, retry or returning to this screen keep the old content on screen rather than
        // blanking it.
        loading && dashboard == null -> GroupBuyLoading(Modifier.weight(1f))
        else ->
          Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
              .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
          ) {
            // The error line sits above whatever data is already loaded, so a failed reload does
            // not hide the last good values. Retry calls the same load as the menu.
            if (error.isNotBlank()) {
              MerchantErrorLine(error)
              MerchantPrimaryButton("重试") { model.load() }
            }

            HeaderCard(me)
            // The wallet card opens the same finance screen as the commission entry below.
            WalletCard(dashboard) { AppNavigator.push(GroupBuyProviderFinanceScreen()) }
            OverviewCard(dashboard)

            GbMerchantSectionTitle("经营功能")
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
              Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GbMerchantEntryCell(
                  title = "我的商家",
                  subtitle = "已绑定商家与门店",
                  onClick = { AppNavigator.push(GroupBuyProviderMerchantsScreen()) },
                  modifier = Modifier.weight(1f),
                )
                GbMerchantEntryCell(
                  title = "订单明细",
                  subtitle = "服务区县内成交",
                  onClick = { AppNavigator.push(GroupBuyProviderOrdersScreen()) },
                  modifier = Modifier.weight(1f),
                )
              }
              Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GbMerchantEntryCell(
                  title = "代商家入驻",
                  subtitle = "代提资料 · 商家确认",
                  onClick = { AppNavigator.push(GroupBuyProviderDraftsScreen()) },
                  modifier = Modifier.weight(1f),
                )
                GbMerchantEntryCell(
                  title = "拓展绑定",
                  subtitle = "邀请码 · 绑定审核",
                  onClick = { AppNavigator.push(GroupBuyProviderInvitesScreen()) },
                  modifier = Modifier.weight(1f),
                )
              }
              Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GbMerchantEntryCell(
                  title = "佣金结算",
                  subtitle = "佣金 · 结算 · 提现",
                  onClick = { AppNavigator.push(GroupBuyProviderFinanceScreen()) },
                  modifier = Modifier.weight(1f),
                )
                GbMerchantEntryCell(
                  title = "子账号",
                  subtitle = "运营 / 财务 / 只读",
                  onClick = { AppNavigator.push(GroupBuyProviderAccountsScreen()) },
                  modifier = Modifier.weight(1f),
                )
              }
            }

            if (notices.isNotEmpty()) {
              GbMerchantSectionTitle("消息通知")
              GbMerchantCard {
                // The list is capped at six rows. For example, with 9 notices, 6 rows show and the
                // hint below explains that the rest are hidden.
                notices.take(6).forEach { NoticeRow(it) }
                if (notices.size > 6) Text("仅展示最近 6 条", fontSize = 11.sp, color = GroupBuyColors.hintText)
              }
            }

            Spacer(Modifier.height(12.dp))
          }
      }
    }
  }
}
