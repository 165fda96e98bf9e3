/*
 * Renders the group-buy service provider's workbench home page. A screen model exposes loading,
 * profile, dashboard, notice, error and expiry state as flows; the screen collects them and passes
 * plain values down to the header, wallet, overview and notice composables. Taps go either back to
 * the model through load or logout, or to AppNavigator to open a sub-screen. When the expired flag
 * turns true, the screen replaces itself with the provider login screen. Each card accepts null
 * data and falls back to zero or a default label, so the page can render before the first load
 * returns.
 */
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import com.telravo.app.api.model.GroupBuyProviderDashboard
import com.telravo.app.api.model.GroupBuyProviderMe
import com.telravo.app.api.model.GroupBuyProviderNotice
import com.telravo.app.features.groupbuy.components.groupBuyClickable
import com.telravo.app.features.groupbuy.merchant.GbMerchantStatusPill
import com.telravo.app.features.groupbuy.merchant.gbMerchantCents

/** 服务商工作台首页 */
class GroupBuyProviderWorkbenchScreen : Screen {
  /**
   * Collects every model flow as Compose state, so any emission recomposes the page with the
   * latest values.
   */
  @Composable
  override fun Content() {
    // rememberScreenModel keeps one model instance tied to this screen, so recomposition does not
    // restart loading or lose state.
    val model = rememberScreenModel { GroupBuyProviderWorkbenchScreenModel() }
    val loading by model.loading.collectAsState()
    val me by model.me.collectAsState()
    val dashboard by model.dashboard.collectAsState()
    val notices by model.notices.collectAsState()
    val error by model.error.collectAsState()
    val expired by model.expired.collectAsState()
    // Keyed on expired, so the effect runs again whenever the flag changes. Using replace instead
    // of push drops the workbench from the back stack, so pressing back from login cannot return
    // to it.
    LaunchedEffect(expired) {
      if (expired) AppNavigator.replace(GroupBuyProviderLoginScreen())
    }
    // Refresh and logout both go through the model; the screen itself never changes the state it
    // displays.
    MiniProgramMenuActions(
      MiniProgramMenuAction("刷新", { model.load() }),
      MiniProgramMenuAction("退出登录", { model.logout() }, true),
    )
    // Hands model.load to GroupBuyRefreshOnReturn, which decides when to fetch again.
    GroupBuyRefreshOnReturn({ model.load() })
    Column(modifier = Modifier.fillMaxSize().background(GroupBuyColors.pageBg)) {
      GroupBuyTopBar(title = "服务商工作台", onBack = { AppNavigator.pop() })
      when {
        // The full-page spinner shows only while loading and before any dashboard exists. On a
        // later refresh with a dashboard already present, the old cards stay on screen instead of
        // going blank.
        loading && dashboard == null -> GroupBuyLoading(Modifier.weight(1f))
        else ->
          Column(
            modifier = Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
              .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
          ) {
            // The error line and retry button sit above the cards, and the cards still render with
            // whatever data is held or with their null fallbacks.
            if (error.isNotBlank()) {
              MerchantErrorLine(error)
              MerchantPrimaryButton("重试") { model.load() }
            }

            HeaderCard(me)
            // The wallet card's detail link and the 佣金结算 cell below both open the same finance
            // screen.
            WalletCard(dashboard) { AppNavigator.push(GroupBuyProviderFinanceScreen()) }
            OverviewCard(dashboard)

            GbMerchantSectionTitle("经营功能")
            // Six entry cells in three rows of two; weight(1f) on each cell splits its row into
            // equal halves.
            Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
              Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GbMerchantEntryCell(
                  label = "我的商家",
                  hint = "已绑定商家与门店",
                  onClick = { AppNavigator.push(GroupBuyProviderMerchantsScreen()) },
                  modifier = Modifier.weight(1f),
                )
                GbMerchantEntryCell(
                  label = "订单明细",
                  hint = "服务区县内成交",
                  onClick = { AppNavigator.push(GroupBuyProviderOrdersScreen()) },
                  modifier = Modifier.weight(1f),
                )
              }
              Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GbMerchantEntryCell(
                  label = "代商家入驻",
                  hint = "代提资料 · 商家确认",
                  onClick = { AppNavigator.push(GroupBuyProviderDraftsScreen()) },
                  modifier = Modifier.weight(1f),
                )
                GbMerchantEntryCell(
                  label = "拓展绑定",
                  hint = "邀请码 · 绑定审核",
                  onClick = { AppNavigator.push(GroupBuyProviderInvitesScreen()) },
                  modifier = Modifier.weight(1f),
                )
              }
              Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                GbMerchantEntryCell(
                  label = "佣金结算",
                  hint = "佣金 · 结算 · 提现",
                  onClick = { AppNavigator.push(GroupBuyProviderFinanceScreen()) },
                  modifier = Modifier.weight(1f),
                )
                GbMerchantEntryCell(
                  label = "子账号",
                  hint = "运营 / 财务 / 只读",
                  onClick = { AppNavigator.push(GroupBuyProviderAccountsScreen()) },
                  modifier = Modifier.weight(1f),
                )
              }
            }

            // The whole notice section, title included, is left out when the list is empty.
            if (notices.isNotEmpty()) {
              GbMerchantSectionTitle("消息通知")
              GbMerchantCard {
                // Shows only the first six notices in list order. With nine notices, six rows
                // render and the hint line appears under them.
                notices.take(6).forEach { NoticeRow(it) }
                if (notices.size > 6) Text("仅展示最近 6 条", fontSize = 11.sp, color = GroupBuyColors.hintText)
              }
            }

            // Adds bottom space beyond the column padding so the last card does not end flush with
            // the scroll edge.
            Spacer(Modifier.height(12.dp))
          }
      }
    }
  }
}

/**
 * Shows the provider's name, role, region, audit status and commission terms. Every field
 * tolerates a null profile.
 */
@Composable
internal fun HeaderCard(me: GroupBuyProviderMe?) {
    // Only a non-null blank role takes the account's role. A null me or a null role passes an
    // empty string to gbProviderRoleText.
    val provider = me?.provider
    // A blank role falls back to the account's role
    val role = gbProviderRoleText(me?.role?.ifBlank { me.account?.role ?: "" } ?: "")
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // A null or blank displayName falls back to the fixed default title.
                Text(
                    text = provider?.displayName?.takeIf { it.isNotBlank() } ?: "团购服务商",
                    color = GroupBuyColors.titleText,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                Spacer(Modifier.height(4.dp))
                // Joins the role text and the region text with " · "; both are produced by helper
                // formatters.
                Text(
                    text = "$role · ${gbProviderRegionText(me?.region)}",
                    color = GroupBuyColors.subText,
                    fontSize = 12.sp
                )
            }
            // The same status value, 0 when missing, feeds both the pill text and the pill color,
            // so the label and color always agree.
            GbMerchantStatusPill(
                gbProviderAuditText(me?.currentAuditStatus ?: 0),
                gbProviderAuditColor(me?.currentAuditStatus ?: 0)
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Passes the raw commissionRateBp value, 0 when absent, to gbProviderRateText for
            // display.
            Text("佣金比例 ${gbProviderRateText(me?.commissionRateBp ?: 0)}", color = GroupBuyColors.subText, fontSize = 12.sp)
            // A missing settleDays shows as "T+0".
            Text("结算周期 T+${me?.settleDays ?: 0}", color = GroupBuyColors.subText, fontSize = 12.sp)
        }
    }
}

/**
 * Shows wallet balances. The caller supplies onOpen, which runs when the detail link is tapped.
 */
@Composable
internal fun WalletCard(
    dashboard: GroupBuyProviderDashboard?,
    onOpen: () -> Unit
) {
    val wallet = dashboard?.wallet
    GbMerchantCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            GbMerchantSectionTitle("我的钱包", Modifier.weight(1f))
            Text(
                text = "查看明细 ›",
                fontSize = 12.sp,
                color = GroupBuyColors.accent,
                modifier = Modifier.groupBuyClickable(onOpen)
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The three balances take equal widths, and only the withdrawable amount is drawn in
            // the accent color. Each missing amount formats as 0L through gbMerchantCents.
            GbProviderStat(gbMerchantCents(wallet?.availableCents ?: 0L), "可提现", Modifier.weight(1f), GroupBuyColors.accent)
            GbProviderStat(gbMerchantCents(wallet?.pendingCents ?: 0L), "待结算", Modifier.weight(1f))
            GbProviderStat(gbMerchantCents(wallet?.frozenCents ?: 0L), "冻结", Modifier.weight(1f))
        }
        // Lifetime commission and withdrawal totals go in a small hint line under the balances.
        Text(
            text = "累计佣金 ${gbMerchantCents(wallet?.totalIncomeCents ?: 0L)} · 已提现 ${gbMerchantCents(wallet?.totalWithdrawCents ?: 0L)}",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp
        )
    }
}

/**
 * Two rows of three stats each, followed by an optional release notice and a line with the settled
 * and frozen totals.
 */
@Composable
internal fun OverviewCard(dashboard: GroupBuyProviderDashboard?) {
    GbMerchantCard {
        GbMerchantSectionTitle("经营概览")
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            GbProviderStat((dashboard?.merchantCount ?: 0L).toString(), "商家", Modifier.weight(1f))
            GbProviderStat((dashboard?.storeCount ?: 0L).toString(), "门店", Modifier.weight(1f))
            // Pending bindings use the accent color only when the count is above zero. For
            // example, 3 shows in accent and 0 shows in the normal title color.
            GbProviderStat(
                (dashboard?.pendingBindings ?: 0L).toString(),
                "待确认绑定",
                Modifier.weight(1f),
                if ((dashboard?.pendingBindings ?: 0L) > 0L) GroupBuyColors.accent else GroupBuyColors.titleText
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            GbProviderStat(gbMerchantCents(dashboard?.gmvCents ?: 0L), "成交额", Modifier.weight(1f))
            GbProviderStat(gbMerchantCents(dashboard?.verifyAmountCents ?: 0L), "核销金额", Modifier.weight(1f))
            // Reads the same dashboard.wallet.availableCents as WalletCard, so both cards show the
            // same amount.
            GbProviderStat(gbMerchantCents(dashboard?.wallet?.availableCents ?: 0L), "可提现佣金", Modifier.weight(1f))
        }
        // Renders only when pendingReleases is above zero. That condition already implies both
        // dashboard and pendingReleases are non-null, so the interpolated text never prints
        // "null".
        if ((dashboard?.pendingReleases ?: 0L) > 0) {
            Text(
                text = "${dashboard?.pendingReleases} 笔解绑申请待处理",
                fontSize = 12.sp,
                color = GroupBuyColors.accent
            )
        }
        // Settled and risk-frozen commission come from dashboard fields, not from the wallet.
        Text(
            text = "已结算佣金 ${gbMerchantCents(dashboard?.commissionSettledCents ?: 0L)} · 风控冻结 ${gbMerchantCents(dashboard?.commissionFrozenCents ?: 0L)}",
            color = GroupBuyColors.hintText,
            fontSize = 11.sp
        )
    }
}

/**
 * Draws one notice as a rounded tinted block with the title and time on top and the optional body
 * below.
 */
@Composable
internal fun NoticeRow(notice: GroupBuyProviderNotice) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(GroupBuyColors.tagBg, RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the title all the remaining width, so a long title wraps while the
            // time stays pinned to the right.
            Text(
                text = notice.title,
                modifier = Modifier.weight(1f),
                color = GroupBuyColors.titleText,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium
            )
            // gbProviderTimeText turns createTime into display text.
            Text(
                text = gbProviderTimeText(notice.createTime),
                color = GroupBuyColors.hintText,
                fontSize = 11.sp
            )
        }
        // A blank body is skipped entirely, so title-only notices leave no empty gap.
        if (notice.content.isNotBlank()) {
            Text(
                text = notice.content,
                color = GroupBuyColors.subText,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
        }
    }
}
