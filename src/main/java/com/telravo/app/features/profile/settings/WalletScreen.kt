/*
 * Renders the wallet page as a Voyager screen with these parts: a balance header, a stats card, a
 * service grid, an optional activity card, and a coin recharge button with its bottom sheet. All
 * page state lives in remembered holders inside Content. Content hands those same objects to
 * helper functions started from LaunchedEffect blocks or click handlers, so the helpers and the UI
 * share one set of state. Cached wallet info, when present, is shown first. Switches read from
 * AppConfigApi.cachedSystemSettings decide which cards, grid items and buttons appear, and teen
 * mode, pay-password and real-name checks show as dialogs drawn over the page.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.AppPlatform
import com.telravo.app.platform
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.api.model.WalletInfo
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.teen.TeenModeGuard
import com.telravo.app.core.teen.TeenModeBlockDialog
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.features.profile.mine.CoinPackage
import com.telravo.app.features.profile.mine.payChannels
import com.telravo.app.features.profile.settings.gift.GiftWithdrawScreen

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.cardPos
import io.github.rabehx.iconsax.outline.cardReceive
import io.github.rabehx.iconsax.outline.cardSend
import io.github.rabehx.iconsax.outline.document1
import io.github.rabehx.iconsax.outline.gift
import io.github.rabehx.iconsax.outline.lock
import io.github.rabehx.iconsax.outline.wallet

import kotlinx.coroutines.launch

/**
 * 钱包页：余额、统计、服务宫格与金币充值弹窗。
 */
class WalletScreen : Screen {

    /**
     * Keeps every piece of page state in remember blocks, so values survive recomposition but are
     * rebuilt each time the screen enters composition again.
     */
    @Composable
    override fun Content() {
        // The four flags starting here each drive one overlay at the end of Content: the recharge
        // sheet, the pay-password dialog, the real-name dialog and the teen-mode block.
        val showCoinPurchase = remember { mutableStateOf(false) }
        val showSetPayPassword = remember { mutableStateOf(false) }
        val showRealNameDialog = remember { mutableStateOf(false) }
        val showTeenBlock = remember { mutableStateOf(false) }
        // This scope is tied to this composition, so work launched from clicks is cancelled when
        // the screen leaves it.
        val scope = rememberCoroutineScope()
        // 本地缓存的支付密码账号，设置支付密码时透传
        val payPassAccount = remember { payPassAccountFromCache() }
        // 先用上次缓存的钱包信息，无缓存时才显示加载态
        val cachedInfo = remember { WalletApi.peekCachedInfo() }
        // Starts from the cached info or an empty WalletInfo, so the header and stats always have
        // a value to read.
        val walletInfo = remember { mutableStateOf(cachedInfo ?: WalletInfo()) }
        val coinPackages = remember { mutableStateOf<List<CoinPackage>>(emptyList()) }
        val coinPurchaseLoading = remember { mutableStateOf(false) }
        // Loading is true only when there was no cache; with a cache, the cached amounts show at
        // once and no loading state appears.
        val walletLoading = remember { mutableStateOf(cachedInfo == null) }
        // When set, the service grid is replaced by the retry hint.
        val loadFailed = remember { mutableStateOf(false) }
        val paymentConfig = remember { mutableStateOf(PaymentChannelsConfig()) }
        // 充值完成后自增，触发余额刷新
        val rechargeCount = remember { mutableStateOf(0) }

        // Keyed on Unit, so it runs once per entry into composition; it receives the cache
        // together with the state holders it may fill.
        LaunchedEffect(Unit) {
            loadWalletScreenData(cachedInfo, walletInfo, coinPackages, loadFailed, walletLoading)
        }

        // Also runs once, and it gets only the two dialog flags, so its result can only decide
        // whether those dialogs show.
        LaunchedEffect(Unit) {
            checkWalletAuth(showSetPayPassword, showRealNameDialog)
        }
        // rechargeCount 变化时刷新余额
        LaunchedEffect(rechargeCount.value) {
            // The key restarts this effect on every increment, and it also runs once at start with
            // the count at 0. For example, two finished recharges move the count 0→1→2 and trigger
            // two refreshes.
            refreshWalletInfo(rechargeCount, walletInfo)
        }

        // 充值弹窗开关变化时重新加载充值相关数据
        LaunchedEffect(showCoinPurchase.value) {
            // Runs on first composition with the sheet closed, then again on every open and every
            // close, since both flip the key.
            loadWalletContent(showCoinPurchase, walletInfo, coinPackages, paymentConfig)
        }

        // ---- 页面本体 ----
        Box(
            modifier = Modifier.fillMaxSize().background(SettingsTheme.Base.pageBackground),
            contentAlignment = Alignment.TopStart
        ) {
            // Scrolls vertically so the lower cards and the button stay reachable when the content
            // is taller than the screen.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // On iOS a balance tap opens the recharge page with a callback that increments
                // rechargeCount, which restarts the balance-refresh effect.
                WalletHeaderSection(
                    walletAmount = walletInfo.value.walletAmount,
                    walletAmountLoading = walletLoading.value,
                    onBalanceClick = {
                        if (platform.platform == AppPlatform.IOS) {
                            // iOS 进充值页，充值完成后自增 rechargeCount 刷新余额；其他平台进钱包明细
                            AppNavigator.push(BalanceRechargeScreen(
                                onRechargeFinished = { rechargeCount.value = rechargeCount.value + 1 }))
                        } else {
                            // Pushed without a callback, so returning from it does not change
                            // rechargeCount or start a refresh.
                            AppNavigator.push(WalletDetailScreen())
                        }
                    }
                )

                // 后台功能开关
                val coinWalletEnabled = AppConfigApi.cachedSystemSettings.coinWalletEnabled
                // Both switches are read during composition and shared by the stats card, the grid
                // and the bottom button below.
                val giftSwitch = AppConfigApi.cachedSystemSettings.giftSwitch

                // coinBalance is turned into text here, while the income values are passed as they
                // are.
                StatsCardSection(
                    coinBalance = walletInfo.value.coinBalance.toString(),
                    giftIncome = walletInfo.value.giftIncome,
                    walletIncome = walletInfo.value.walletIncome,
                    statsLoading = walletLoading.value,
                    coinWalletEnabled = coinWalletEnabled,
                    giftSwitch = giftSwitch,
                    onBalanceRecordClick = { AppNavigator.push(RechargeRecordScreen()) },
                    onGiveGiftClick = { AppNavigator.push(GiftRecordScreen()) },
                    onTxClick = { AppNavigator.push(TransactionRecordScreen()) }
                )

                Spacer(modifier = Modifier.height(16.dp))

                // 荟音服务：加载失败提示或服务宫格
                SectionCard("荟音服务") {
                    // The retry hint replaces the whole grid, so no service can be opened while
                    // the failure flag is set.
                    if (loadFailed.value) {
                        // 加载失败：错误提示，点重试重新拉取钱包数据
                        LoadErrorHint {
                            // The flags are reset before the launch, so the next composition shows
                            // the grid with the loading state instead of the error hint while the
                            // reload runs.
                            walletLoading.value = true
                            loadFailed.value = false
                            scope.launch {
                                refreshWalletContent(walletInfo, coinPackages, loadFailed, walletLoading)
                            }
                        }
                    } else {
                        // 服务宫格：礼物提现与送礼记录按开关显示
                        val serviceItems = buildList {
                            // Six items are always added and two depend on switches, so the grid
                            // holds six to eight entries in a fixed order.
                            add(ServiceItem("余额充值", Iconsax.Outline.wallet) {
                                // Checked at tap time, so turning teen mode on takes effect
                                // without rebuilding the grid.
                                if (TeenModeGuard.isEnabled()) {
                                    showTeenBlock.value = true
                                } else {
                                    AppNavigator.push(BalanceRechargeScreen(
                                        onRechargeFinished = { rechargeCount.value = rechargeCount.value + 1 }))
                                }
                            })
                            add(ServiceItem("钱包提现", Iconsax.Outline.cardSend) {
                                AppNavigator.push(WithdrawScreen())
                            })
                            // 礼物提现：仅 giftExchangeCoinEnabled 开启时显示
                            if (AppConfigApi.cachedSystemSettings.giftExchangeCoinEnabled) {
                                // Gated on giftExchangeCoinEnabled, read straight from the cached
                                // settings rather than from the local giftSwitch, so gift
                                // withdrawal and gift records can show independently.
                                add(ServiceItem("礼物提现", Iconsax.Outline.gift) {
                                    AppNavigator.push(GiftWithdrawScreen())
                                })
                            }
                            add(ServiceItem("提现账号", Iconsax.Outline.cardReceive) {
                                AppNavigator.push(PaymentAccountScreen())
                            })
                            add(ServiceItem("支付密码", Iconsax.Outline.lock) {
                                AppNavigator.push(PayPasswordManageScreen())
                            })
                            add(ServiceItem("充值记录", Iconsax.Outline.cardPos) {
                                AppNavigator.push(RechargeRecordScreen())
                            })
                            // Uses the same giftSwitch that also decides whether the activity card
                            // below appears.
                            if (giftSwitch) {
                                add(ServiceItem("送礼记录", Iconsax.Outline.gift) {
                                    AppNavigator.push(GiftRecordScreen())
                                })
                            }
                            add(ServiceItem("交易流水", Iconsax.Outline.document1) {
                                AppNavigator.push(TransactionRecordScreen())
                            })
                        }
                        ServiceGrid(serviceItems)
                    }
                }

                // 荟音活动，仅礼物开关开启时显示
                if (giftSwitch) {
                    // Shown only when giftSwitch is on, and placed after the service card.
                    SectionCard("荟音活动") {
                        audioActivityContent()
                    }
                }

                Spacer(modifier = Modifier.height(4.dp))

                // 底部充值按钮，由金币钱包开关控制
                if (coinWalletEnabled) {
                Box(modifier = Modifier.padding(horizontal = 16.dp)) {
                    Button(
                        onClick = {
                            if (TeenModeGuard.isEnabled()) {
                                showTeenBlock.value = true
                            } else {
                                // Opening the sheet flips showCoinPurchase, which restarts the
                                // effect that is handed the package and payment-config state.
                                showCoinPurchase.value = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        shape = RoundedCornerShape(22.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = Color.Transparent
                        ),
                        elevation = ButtonDefaults.buttonElevation(
                            defaultElevation = 2.dp,
                            pressedElevation = 1.dp
                        ),
                        contentPadding = PaddingValues(0.dp)
                    ) {
                        rechargeButtonLabel()
                    }
                }
                }

                Spacer(modifier = Modifier.height(28.dp))
            }

            // 充值弹窗的支付通道：iOS 不展示，其他平台按配置过滤可用通道
            val payChannelList = if (platform.platform == AppPlatform.IOS) emptyList() else payChannels.filter { ch ->
                val cfg = paymentConfig.value
                // Only the three known keys can pass, each through its own config flag, and any
                // other key is dropped. For example, with only wechatPayEnabled true, the list
                // keeps just the wechat channel; on iOS the list is empty whatever the config
                // says.
                when (ch.key) {
                    "wechat" -> cfg.wechatPayEnabled
                    "douyin" -> cfg.douyinPayEnabled
                    "alipay" -> cfg.alipayPayEnabled
                    else -> false
                }
            }
            // The sheet is always composed and its visibility comes from show, so the package list
            // stays in coinPackages between openings.
            CoinPurchaseBottomSheet(
                show = showCoinPurchase.value,
                onDismiss = { showCoinPurchase.value = false },
                info = walletInfo.value,
                packages = coinPackages.value,
                loading = coinPurchaseLoading.value,
                payChannels = payChannelList,
                onConfirm = { pkg, payMethod ->
                    showCoinPurchase.value = false
                    coinPurchaseLoading.value = true
                    scope.launch {
                        // The sheet is closed and the loading flag set before this starts; closing
                        // the sheet also restarts the effect keyed on the sheet flag.
                        runWalletRecharge(pkg, payMethod, walletInfo, coinPurchaseLoading)
                    }
                }
            )

            // onDismiss does nothing, so this dialog closes only through confirm, which also opens
            // password setup with the cached account.
            if (showSetPayPassword.value) {
                IosConfirmDialog(
                    "未设置支付密码",
                    "为保障资金安全，请先设置支付密码",
                    onConfirm = {
                        showSetPayPassword.value = false
                        AppNavigator.push(SetPayPasswordScreen(payPassAccount))
                    },
                    onDismiss = {}
                )
            }
            // Unlike the pay-password dialog, this one can be dismissed without going to
            // verification.
            if (showRealNameDialog.value) {
                IosConfirmDialog(
                    "未实名认证",
                    "根据相关规定，提现需要完成实名认证",
                    confirmText = "去认证",
                    onConfirm = {
                        showRealNameDialog.value = false
                        AppNavigator.push(RealNameAuthScreen())
                    },
                    onDismiss = { showRealNameDialog.value = false }
                )
            }
            // 青少年模式拦截提示
            if (showTeenBlock.value) {
                // The callback clears the flag, which removes the dialog on the next composition.
                TeenModeBlockDialog({ showTeenBlock.value = false })
            }
        }
    }
}
