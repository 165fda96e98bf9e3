package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.MineApi
import com.telravo.app.api.model.PaymentAccountItem
import com.telravo.app.api.model.WalletInfo
import com.telravo.app.api.model.WithdrawConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.HintBottomSheet
import com.telravo.app.core.ui.IosConfirmDialog
import com.telravo.app.core.ui.clearFocusOnTap
import kotlinx.coroutines.launch

class WithdrawScreen : Screen {

    @Composable
    override fun Content() {
        val scope = rememberCoroutineScope()
        val focusManager = LocalFocusManager.current
        val cachedUser = remember { MineApi.cachedLocalUser }
        // This is read once from the cached user. A missing user, or any auth value other than
        // "1", opens the real-name dialog.
        var needRealName by remember { mutableStateOf(cachedUser?.auth != "1") }
        var accounts by remember { mutableStateOf<List<PaymentAccountItem>>(emptyList()) }
        var accountsLoading by remember { mutableStateOf(true) }
        var accountsLoadFailed by remember { mutableStateOf(false) }
        var selectedAccount by remember { mutableStateOf<PaymentAccountItem?>(null) }
        var hintsSheetVisible by remember { mutableStateOf(false) }
        var accountSheetVisible by remember { mutableStateOf(false) }

        // 钱包储值金
        var walletInfo by remember { mutableStateOf(WalletInfo()) }
        var feeAmountVisible by remember { mutableStateOf(false) }
        var walletAmountVisible by remember { mutableStateOf(false) }
        // 提现费率
        var withdrawConfig by remember { mutableStateOf<WithdrawConfig?>(null) }
        // 申请提现表单
        var amountText by remember { mutableStateOf("") }
        var checkboxChecked by remember { mutableStateOf(false) }
        var isSubmitting by remember { mutableStateOf(false) }
        var paymentPasswordSheetVisible by remember { mutableStateOf(false) }
        var successDialogVisible by remember { mutableStateOf(false) }
        var submittedAmountFen by remember { mutableStateOf<Long?>(null) }

        // 保留仍在列表中的已选账号，否则默认选中第一个
        fun applyAccounts(list: List<PaymentAccountItem>) {
            accounts = list
            val current = selectedAccount
            if (current != null && list.any { it.id == current.id }) {
                return
            }
            // An empty list clears the selection, because firstOrNull gives null.
            selectedAccount = list.firstOrNull()
        }

        val amountCalcValue = amountText.toDoubleOrNull() ?: 0.0
        // 分换算与手续费计算
        val amountCalcFen = (amountCalcValue * 100).toLong()
        val rateVal = withdrawConfig?.feeRate ?: 0
        val feeVal = withdrawConfig?.serviceFee ?: 0
        // 服务费 rateVal 为百分比（2 表示 2%），serviceFee 固定元加数
        val calcFeeFen = rateVal * amountCalcFen / 100 + feeVal * 100L
        val calcNetFen = amountCalcFen - calcFeeFen
        // The warning needs a positive amount, so an empty field never shows it. It also turns on
        // when the fixed fee alone eats the whole amount, for example 0.50 yuan against serviceFee
        // 1.
        val feeExceedsWarning = amountCalcFen > 0 && calcNetFen <= 0

        // Each load runs once when the screen enters composition, and recomposition does not
        // restart it. The three loads run side by side, so the form can draw before the config or
        // wallet arrive, with a zero fee until then.
        LaunchedEffect(Unit) { loadAccounts(
            onLoadingChange = { accountsLoading = it },
            onLoadFailedChange = { accountsLoadFailed = it },
            onAccountsLoaded = { applyAccounts(it) },
        ) }
        LaunchedEffect(Unit) { loadWalletInfo(
            onWalletLoaded = { walletInfo = it },
            onAmountVisibleChange = { walletAmountVisible = it },
            onFeeVisibleChange = { feeAmountVisible = it },
        ) }
        LaunchedEffect(Unit) { loadWithdrawConfig { withdrawConfig = it } }

        Box(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .background(SettingsTheme.Base.pageBackground)
                    .clearFocusOnTap(focusManager),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                WithdrawTopBar {
                    hintsSheetVisible = true
                }

                // Loading is checked before failure, and failure before an empty list. A failed
                // load is therefore never shown as "no accounts".
                if (accountsLoading) {
                    // 加载中
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = WalletBlue,
                            strokeWidth = 2.5.dp
                        )
                    }
                } else if (accountsLoadFailed) {
                    // 加载失败窗口
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .weight(1f),
                        contentAlignment = Alignment.Center
                    ) {
                        Column(
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                text = "加载失败",
                                color = SettingsTheme.Text.tertiary,
                                fontSize = 14.sp
                            )
                            Spacer(modifier = Modifier.height(10.dp))
                            Text(
                                text = "点击重试",
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .clickable {
                                        // The retry runs in the composition scope and is cancelled
                                        // if the screen leaves.
                                        scope.launch {
                                            reloadAccounts(
                                                onLoadingChange = { accountsLoading = it },
                                                onLoadFailedChange = { accountsLoadFailed = it },
                                                onAccountsLoaded = { applyAccounts(it) },
                                            )
                                        }
                                    }
                                    .padding(horizontal = 16.dp, vertical = 6.dp),
                                color = WalletBlue,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Medium
                            )
                        }
                    }
                } else if (accounts.isEmpty()) {
                    // 没有提现账号提示页面
                    NoAccountHint(this)
                } else {
                    // The selection can be null even with a non-empty list, so canSubmit and
                    // onSubmitClick both check it.
                    WithdrawApplyTab(
                        item = selectedAccount,
                        onSelectAccount = { accountSheetVisible = true },
                        walletAmountFen = walletInfo.walletAmount,
                        platformBalanceFen = walletInfo.platformBalance,
                        walletAmountVisible = walletAmountVisible,
                        feeAmountVisible = feeAmountVisible,
                        amountText = amountText,
                        onAmountTextChange = { amountText = it },
                        isAgreed = checkboxChecked,
                        onAgreedChange = { checkboxChecked = it },
                        feeExceedsWarning = feeExceedsWarning,
                        canSubmit = amountCalcFen > 0 &&
                            selectedAccount != null && !isSubmitting &&
                            !feeExceedsWarning,
                        onSubmitClick = {
                            if (selectedAccount == null) {
                                AppToast.show("请先选择收款账号")
                            } else {
                                paymentPasswordSheetVisible = true
                            }
                        },
                        scope = this
                    )
                }
            }

            // The sheets are placed after the Column inside the Box, so they draw on top of the
            // form.
            if (hintsSheetVisible) {
                HintBottomSheet("温馨提示", WithdrawHints) {
                    hintsSheetVisible = false
                }
            }

            if (accountSheetVisible) {
                PaymentAccountSheet(
                    accounts = accounts,
                    selectedId = selectedAccount?.id,
                    onSelect = { account ->
                        selectedAccount = account
                        if (amountText.isNotEmpty()) {
                            // Picking an account after typing an amount also ticks the agreement
                            // box.
                            checkboxChecked = true
                        }
                    },
                    onDismiss = { accountSheetVisible = false }
                )
            }

            // 支付密码弹窗
            if (paymentPasswordSheetVisible) {
                PaymentPasswordSheet(
                    onDismiss = { paymentPasswordSheetVisible = false },
                    onComplete = { payPwd ->
                        paymentPasswordSheetVisible = false
                        val account = selectedAccount
                        if (account != null) {
                            scope.launch {
                                // amountCalcFen is read when the password is completed. The same
                                // value is stored for the success dialog.
                                submitWithdraw(
                                    amountFen = amountCalcFen,
                                    account = account,
                                    payPwd = payPwd,
                                    onSubmittingChange = { isSubmitting = it },
                                    onSuccess = {
                                        submittedAmountFen = amountCalcFen
                                        successDialogVisible = true
                                    }
                                )
                            }
                        }
                    }
                ) {
                    // 确认信息区
                    WithdrawConfirmHeader(
                        scope = this,
                        amountText = formatYuanAmount(amountCalcValue),
                        feeFen = calcFeeFen,
                        withdrawConfig = withdrawConfig
                    )
                }
            }

            // 提交成功弹窗
            if (successDialogVisible) {
                // The amount is formatted again from the current text, not from the stored fen.
                val successAmount = formatYuanAmount(amountCalcValue)
                val submittedFen = submittedAmountFen
                // netAmount stays null when nothing was recorded and the computed net is not
                // positive. In that case the dialog gets no net figure.
                val netAmount = if (submittedFen != null) {
                    formatYuanAmount(submittedFen / 100.0)
                } else if (calcNetFen > 0) {
                    formatYuanAmount(calcNetFen / 100.0)
                } else {
                    null
                }
                val account = selectedAccount
                val successAccountType = accountTypeLabel(account?.type)
                // Dismissing the dialog also pops this screen, so the form is not shown again
                // after a successful request.
                SuccessDialog(
                    amount = successAmount,
                    netAmount = netAmount,
                    accountType = successAccountType,
                    onDismiss = {
                        successDialogVisible = false
                        AppNavigator.pop()
                    }
                )
            }
        }

        // 未实名认证弹窗
        if (needRealName) {
            // This dialog sits outside the Box, so it covers the sheets as well. Both buttons
            // clear the flag, so it shows at most once while this state is remembered.
            IosConfirmDialog(
                title = "未实名认证",
                message = "根据相关规定，提现需要完成实名认证",
                confirmText = "去认证",
                onConfirm = {
                    needRealName = false
                    AppNavigator.push(RealNameAuthScreen())
                },
                onDismiss = {
                    needRealName = false
                }
            )
        }
    }
}
