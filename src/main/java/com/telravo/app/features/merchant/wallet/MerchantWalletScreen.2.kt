package com.telravo.app.features.merchant.wallet

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.MerchantWalletOverview
import com.telravo.app.api.model.MerchantWalletRecord
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.features.merchant.MerchantTab
import com.telravo.app.features.merchant.components.MerchantPrimaryButton
import com.telravo.app.features.merchant.components.MerchantStat
import com.telravo.app.features.merchant.components.MerchantStatGrid
import com.telravo.app.features.shop.ShopTradeCard
import com.telravo.app.features.shop.ShopTradeInfoLine
import com.telravo.app.features.shop.shopFormatDateTime
import com.telravo.app.features.shop.shopYuan
import com.telravo.app.features.shop.components.ShopColors
import com.telravo.app.features.shop.components.shopCardShape

// 钱包流水按 actionType 筛选的分段（"" 为全部）。
private val WALLET_ACTION_TABS = listOf(
    MerchantTab("", "全部"),
    MerchantTab("1", "结算"),
    MerchantTab("2", "回滚"),
    MerchantTab("3", "提现冻结"),
    MerchantTab("4", "提现成功"),
    MerchantTab("5", "提现解冻"),
    MerchantTab("6", "平台调整"),
)

// 钱包总览卡：负债条 + 8 格统计 + 提现入口（负债时禁用 + 提示）。
@Composable
private fun WalletOverviewCard(o: MerchantWalletOverview) {
    Column {
        // The banner shows when either the debt flag is set or the balance is negative, so it can
        // appear even while hasDebt is false.
        if (o.hasDebt || o.balanceCents < 0) {
            Column(
                modifier = Modifier.fillMaxWidth().background(ShopColors.AccentSoft, shopCardShape).padding(12.dp),
            ) {
                Text("店铺余额不足，存在未结清欠款", color = ShopColors.Accent, fontSize = 13.sp, fontWeight = FontWeight.Medium)
                Text(
                    "后续结算金额将优先抵扣欠款，抵扣完之前无法提现。",
                    color = ShopColors.Accent,
                    fontSize = 12.sp,
                    modifier = Modifier.padding(top = 4.dp),
                )
            }
            Spacer(Modifier.height(10.dp))
        }
        // Eight stats in two columns give four rows, and the balance turns the accent color only
        // when it is below zero.
        MerchantStatGrid(
            listOf(
                MerchantStat("账户余额", "¥" + shopYuan(o.balanceCents), valueColor = if (o.balanceCents < 0) ShopColors.Accent else ShopColors.TitleText),
                MerchantStat("可提现", "¥" + shopYuan(o.withdrawableCents)),
                MerchantStat("待结算", "¥" + shopYuan(o.pendingSettleCents)),
                MerchantStat("结算冻结", "¥" + shopYuan(o.frozenBalanceCents)),
                MerchantStat("累计结算", "¥" + shopYuan(o.totalSettledCents)),
                MerchantStat("累计提现", "¥" + shopYuan(o.totalWithdrawnCents)),
                MerchantStat("累计抽成", "¥" + shopYuan(o.totalCommissionCents)),
                MerchantStat("账期", "${o.settlementDays}天", sub = "确认收货后"),
            ),
            columns = 2,
        )
        Spacer(Modifier.height(12.dp))
        // Enabling depends only on hasDebt, not on the balance sign, and the hint text below
        // switches on the same flag.
        MerchantPrimaryButton(
            text = "提现",
            enabled = !o.hasDebt,
            onClick = { AppNavigator.push(MerchantWithdrawScreen()) },
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = if (o.hasDebt) "存在未结清欠款，抵扣完之前无法提现"
            else "单笔最低 ${o.withdrawMinYuan} 元；提交后进入平台审核，审核通过才打款。",
            color = if (o.hasDebt) ShopColors.Accent else ShopColors.HintText,
            fontSize = 11.sp,
            lineHeight = 16.sp,
            modifier = Modifier.padding(horizontal = 4.dp),
        )
    }
}

// 流水条目卡。
@Composable
private fun WalletRecordCard(r: MerchantWalletRecord) {
    ShopTradeCard {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // A blank action label falls back to the record id, so the row title is never empty.
            Text(
                text = r.actionTypeText.ifBlank { "流水 #${r.id}" },
                modifier = Modifier.weight(1f),
                color = ShopColors.TitleText,
                fontSize = 14.sp,
            )
            // Positive amounts get "+"; anything else is negated before shopYuan, so a record of
            // -1500 cents is shown as "-¥" plus the formatting of 1500.
            Text(
                text = if (r.amountCents > 0) "+¥" + shopYuan(r.amountCents) else "-¥" + shopYuan(-r.amountCents),
                color = if (r.amountCents >= 0) ShopColors.TitleText else ShopColors.Accent,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.height(4.dp))
        ShopTradeInfoLine("时间", shopFormatDateTime(r.createTime))
        ShopTradeInfoLine("余额", "¥" + shopYuan(r.balanceAfterCents))
        // The remark row is left out entirely when the remark is blank.
        if (r.remark.isNotBlank()) ShopTradeInfoLine("备注", r.remark)
    }
}
