/*
 * Provides the sections the wallet screen stacks: a gradient balance header, a row of tappable
 * statistics, a retry hint for failed loads, a four-column service grid, small activity and
 * recharge-button contents, and a bottom sheet for buying coins. Each section only renders and
 * forwards taps to caller lambdas. Loading flags replace values with "--" rather than hiding them.
 * The purchase sheet is driven by a show flag and a loading flag. It delegates package and
 * pay-channel choice to CoinPurchaseSheet and passes that sheet's onPay result straight to
 * onConfirm.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.WalletInfo
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.features.profile.mine.CoinPackage
import com.telravo.app.features.profile.mine.CoinPurchaseSheet
import com.telravo.app.features.profile.mine.PayChannel

// 钱包页（WalletScreen）的各区块。

/** 顶部余额卡：点击进入充值或钱包明细（由调用方决定） */
@Composable
internal fun WalletHeaderSection(walletAmount: String, walletAmountLoading: Boolean, onBalanceClick: () -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Brush.verticalGradient(listOf(Color(0xFF4A8FEF), Color(0xFF8DBEFA))))
            .statusBarsPadding()
            .padding(horizontal = 20.dp, vertical = 16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Back pops the navigation stack through AppNavigator.
            TextButton(onClick = { AppNavigator.pop() }) { Text("←", color = Color.White, fontSize = 20.sp) }
            Text("我的钱包", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(16.dp))
        // Only the label-and-amount column is clickable, so taps on the title row do not trigger
        // onBalanceClick.
        Column(Modifier.clickable(onClick = onBalanceClick)) {
            Text("账户余额（元）", color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
            Spacer(Modifier.height(6.dp))
            // walletAmount is displayed exactly as given; formatting is done by the caller.
            Text(if (walletAmountLoading) "--" else walletAmount, color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(8.dp))
    }
}

/** 统计卡：金币 / 礼物收益 / 钱包收益，按开关显示 */
@Composable
internal fun StatsCardSection(
    coinBalance: String,
    giftIncome: String,
    walletIncome: String,
    statsLoading: Boolean,
    coinWalletEnabled: Boolean,
    giftSwitch: Boolean,
    onBalanceRecordClick: () -> Unit,
    onGiveGiftClick: () -> Unit,
    onTxClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(12.dp))
            .background(SettingsTheme.Base.cardBackground).padding(vertical = 16.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        // The coin and gift items depend on their flags, so the row shows one to three items.
        // SpaceEvenly spreads whichever are present.
        if (coinWalletEnabled) StatItem("金币", coinBalance, statsLoading, onBalanceRecordClick)
        if (giftSwitch) StatItem("礼物收益", giftIncome, statsLoading, onGiveGiftClick)
        // Wallet income has no flag and is always shown.
        StatItem("钱包收益", walletIncome, statsLoading, onTxClick)
    }
}

@Composable
private fun StatItem(label: String, value: String, loading: Boolean, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick), horizontalAlignment = Alignment.CenterHorizontally) {
        // While loading, "--" replaces the value and the label stays.
        Text(if (loading) "--" else value, color = SettingsTheme.Text.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(4.dp))
        Text(label, color = SettingsTheme.Text.tertiary, fontSize = 12.sp)
    }
}

/** 加载失败提示，点击重试 */
@Composable
internal fun LoadErrorHint(onRetry: () -> Unit) {
    // Centered inside a full-width box with 32dp vertical padding, so the hint takes a visible
    // block even in an empty list.
    Box(Modifier.fillMaxWidth().padding(vertical = 32.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("加载失败", color = SettingsTheme.Text.tertiary, fontSize = 14.sp)
            TextButton(onClick = onRetry) { Text("点击重试") }
        }
    }
}

/** 服务宫格，每行 4 个 */
@Composable
internal fun ServiceGrid(items: List<ServiceItem>) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 16.dp).clip(RoundedCornerShape(12.dp))
            .background(SettingsTheme.Base.cardBackground).padding(vertical = 8.dp)
    ) {
        // Items are split into rows of four. Six items give one full row and one row of two.
        items.chunked(4).forEach { row ->
            Row(Modifier.fillMaxWidth()) {
                // A cell is clickable only when its onClick is non-null. Items without an action
                // still render but ignore taps.
                row.forEach { item ->
                    Column(
                        Modifier.weight(1f).clickable(enabled = item.onClick != null) { item.onClick?.invoke() }.padding(vertical = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The item name doubles as the icon's content description for
                        // accessibility.
                        Icon(item.icon, contentDescription = item.name, tint = SettingsTheme.Icon.default, modifier = Modifier.size(24.dp))
                        Spacer(Modifier.height(6.dp))
                        Text(item.name, color = SettingsTheme.Text.primary, fontSize = 12.sp, maxLines = 1)
                    }
                }
                // Short rows are padded with weighted spacers, so the remaining cells keep a
                // quarter of the width instead of stretching. A row of two gets two spacers.
                repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/** 「荟音活动」卡片内容 */
@Composable
internal fun audioActivityContent() {
    Text("送礼物给好友，参与活动赢取金币奖励", color = SettingsTheme.Text.secondary, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
}

/** 底部金币充值按钮的渐变底与文字 */
@Composable
internal fun rechargeButtonLabel() {
    // The gradient runs from a lighter blue to WalletBlue across a fixed 44dp height.
    Box(
        Modifier.fillMaxWidth().height(44.dp).background(Brush.horizontalGradient(listOf(Color(0xFF3D7FEF), WalletBlue))),
        contentAlignment = Alignment.Center,
    ) {
        Text("充值金币", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** 金币充值底部弹窗：套餐与支付方式选择见 CoinPurchaseSheet */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun CoinPurchaseBottomSheet(
    show: Boolean,
    onDismiss: () -> Unit,
    info: WalletInfo,
    packages: List<CoinPackage>,
    loading: Boolean,
    payChannels: List<PayChannel>,
    onConfirm: (CoinPackage, String) -> Unit,
) {
    // Returning early removes the sheet from composition. The sheet only leaves the screen when
    // the caller sets show to false, for example from onDismiss.
    if (!show) return
    ModalBottomSheet(onDismissRequest = onDismiss, containerColor = Color.White) {
        // While loading, CoinPurchaseSheet is not composed, so its pay action cannot be tapped
        // again until loading ends.
        if (loading) {
            Text("处理中…", color = SettingsTheme.Text.tertiary, modifier = Modifier.padding(24.dp))
        } else {
            // The balance comes from info.coinBalance. onConfirm receives the package and string
            // exactly as onPay reports them.
            CoinPurchaseSheet(
                currentBalance = info.coinBalance,
                packages = packages,
                enabledPayChannels = payChannels,
                onPay = onConfirm,
            )
        }
    }
}
