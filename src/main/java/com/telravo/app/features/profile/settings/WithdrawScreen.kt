/*
 * Renders the wallet withdrawal screen. It loads the payment accounts, wallet info and withdraw
 * config, takes an amount from a custom keypad, previews the fee in fen, and submits once
 * PaymentPasswordSheet reports a verified password. WithdrawScreen.Content holds all the state and
 * passes values and callbacks down to the composables below, which draw the UI and report taps
 * back. The top bar and the no-account card navigate on their own. Control runs from the amount
 * and account pick, to the keypad's confirm, to the password sheet, to submitWithdraw in a
 * coroutine, and then to SuccessDialog, whose button pops the screen.
 */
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
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import com.telravo.app.core.ui.AmountCaret
import com.telravo.app.core.ui.AmountKeypad
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.core.ui.BottomSheetOption
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft
import io.github.rabehx.iconsax.outline.ArrowRight3
import io.github.rabehx.iconsax.outline.CardReceive
import io.github.rabehx.iconsax.outline.CardSend
import io.github.rabehx.iconsax.outline.InfoCircle
import io.github.rabehx.iconsax.outline.Wallet

/**
 * A Voyager screen with no constructor arguments, so all of its state lives inside Content and is
 * rebuilt whenever the screen enters composition again.
 */
class WithdrawScreen : Screen {

    /**
     * Content is the single owner of this screen's state. Several values are kept as raw
     * MutableState holders rather than delegates, so that the suspend helpers (loadAccounts,
     * loadWalletInfo, submitWithdraw and others) get the holders themselves. Anything those
     * helpers write into the holders then recomposes this function. The amount and fee are derived
     * again from amountText on every recomposition, not stored.
     */
    @Composable
    override fun Content() {
        // This scope is tied to the composition. Retry and submit coroutines launched from it are
        // cancelled when the screen leaves composition.
        val scope = rememberCoroutineScope()
        val focusManager = LocalFocusManager.current
        // The cached user is read only once, when the screen first composes. Later changes to
        // MineApi.cachedLocalUser do not reach this screen.
        val cachedUser = remember { MineApi.cachedLocalUser }
        // The comparison is true when cachedUser is null, so a missing cached user also opens the
        // real-name dialog. Only an auth value of exactly "1" skips it.
        var needRealName by remember { mutableStateOf(cachedUser?.auth != "1") }
        // Loading starts as true so the spinner shows before loadAccounts has run. These four
        // holders are handed to both loadAccounts and retryLoadAccounts.
        val accountsState = remember { mutableStateOf<List<PaymentAccountItem>>(emptyList()) }
        val accountsLoadingState = remember { mutableStateOf(true) }
        val accountsLoadFailedState = remember { mutableStateOf(false) }
        val selectedAccountState = remember { mutableStateOf<PaymentAccountItem?>(null) }
        val accounts by accountsState
        val accountsLoading by accountsLoadingState
        val accountsLoadFailed by accountsLoadFailedState
        // A mutable delegate, because the account sheet's onSelect writes to it directly. The
        // delegate can't be smart-cast, which is why the submit path copies it into a local first.
        var selectedAccount by selectedAccountState
        var hintsSheetVisible by remember { mutableStateOf(false) }
        var accountSheetVisible by remember { mutableStateOf(false) }

        // 钱包储值金
        val walletInfoState = remember { mutableStateOf<WalletInfo?>(null) }
        // The failed and loaded flags are tracked separately. WithdrawApplyTab checks failed
        // first, so a failed load never shows the loading text.
        val walletFailedState = remember { mutableStateOf(false) }
        val walletLoadedState = remember { mutableStateOf(false) }
        val walletInfo by walletInfoState
        // 提现费率
        val withdrawConfigState = remember { mutableStateOf<WithdrawConfig?>(null) }
        val withdrawConfig by withdrawConfigState
        // 申请提现表单
        var amountText by remember { mutableStateOf("") }
        var showKeypad by remember { mutableStateOf(false) }
        // Passed to submitWithdraw as a holder. While it is true, canSubmit is false, so the
        // keypad's confirm is disabled.
        val isSubmittingState = remember { mutableStateOf(false) }
        val isSubmitting by isSubmittingState
        var paymentPasswordSheetVisible by remember { mutableStateOf(false) }
        val successDialogState = remember { mutableStateOf(false) }
        var successDialogVisible by successDialogState
        // Filled by submitWithdraw through its successNetFen parameter. The success dialog prefers
        // this value over the locally computed net amount.
        val submittedNetFenState = remember { mutableStateOf<Long?>(null) }
        val submittedAmountFen by submittedNetFenState

        // An empty or unparsable string becomes 0.0. That makes amountCalcFen zero, which keeps
        // canSubmit false.
        val amountCalcValue = amountText.toDoubleOrNull() ?: 0.0
        // 分换算与手续费计算
        val amountCalcFen = Math.round(amountCalcValue * 100)
        // Until loadWithdrawConfig fills the config, both values are 0. The fee then computes as
        // zero and the net equals the full amount.
        val rateVal = withdrawConfig?.feeRate ?: 0
        val feeVal = withdrawConfig?.serviceFee ?: 0
        // 服务费 rateVal 为百分比（2 表示 2%），serviceFee 固定元加数
        val calcFeeFen = rateVal * amountCalcFen / 100 + feeVal * 100L
        val calcNetFen = amountCalcFen - calcFeeFen
        // This is only raised once a positive amount is typed. Example: 1.00 yuan with a 1-yuan
        // service fee gives a net of 0 fen, so the warning shows and canSubmit turns false.
        val feeExceedsWarning = amountCalcFen > 0 && calcNetFen <= 0

        // Each effect is keyed on Unit, so it runs once when Content enters composition and is not
        // restarted by recomposition. The three loads run as separate coroutines and do not wait
        // for one another.
        LaunchedEffect(Unit) { loadAccounts(accountsLoadingState, accountsLoadFailedState, accountsState, selectedAccountState) }
        LaunchedEffect(Unit) { loadWalletInfo(walletInfoState, walletFailedState, walletLoadedState) }
        LaunchedEffect(Unit) { loadWithdrawConfig(withdrawConfigState) }

        // Sheets and dialogs are declared after the main column inside this Box, so they draw on
        // top of it.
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

                // The order of these branches matters. Loading wins over failure, and failure wins
                // over an empty list, so an empty list only means "no accounts" after a successful
                // load.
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
                                        // The click handler can't suspend, so the retry runs in
                                        // the composition scope. It reuses the same holders as the
                                        // first load.
                                        scope.launch {
                                            retryLoadAccounts(accountsLoadingState, accountsLoadFailedState,
                                                accountsState, selectedAccountState)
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
                    NoAccountHint()
                } else {
                    // The selection can be null even with a non-empty list, so canSubmit and
                    // onConfirm both check it.
                    WithdrawApplyTab(
                        selectedAccount = selectedAccount,
                        onRequestAccountPick = { accountSheetVisible = true },
                        walletAmount = walletInfo?.walletAmount ?: "0.00",
                        platformBalance = walletInfo?.platformBalance ?: "0.00",
                        walletLoaded = walletLoadedState.value,
                        walletFailed = walletFailedState.value,
                        amountYuan = amountText,
                        onAmountChange = { amountText = it },
                        showKeypad = showKeypad,
                        onShowKeypadChange = { showKeypad = it },
                        feeTooHigh = feeExceedsWarning,
                        canSubmit = amountCalcFen > 0 &&
                            selectedAccount != null && !isSubmitting &&
                            !feeExceedsWarning,
                        onConfirm = {
                            if (selectedAccount == null) {
                                // A toast instead of the password sheet. This guards the case
                                // noted above, where the list is non-empty but nothing is
                                // selected.
                                AppToast.show("请先选择收款账号")
                            } else {
                                // Verification happens before anything is submitted. The actual
                                // request starts only from the sheet's onVerified callback.
                                paymentPasswordSheetVisible = true
                            }
                        },
                    )
                }
            }

            // Opened from the top bar's info button, and closed by the sheet's own dismiss
            // callback.
            if (hintsSheetVisible) {
                HintBottomSheet("温馨提示", WithdrawHints) {
                    hintsSheetVisible = false
                }
            }

            if (accountSheetVisible) {
                // The sheet only reports the chosen item. The selection is stored here, and the
                // sheet closes itself after onSelect.
                PaymentAccountSheet(
                    accounts = accounts,
                    selectedId = selectedAccount?.id,
                    onSelect = { account ->
                        selectedAccount = account
                    },
                    onDismiss = { accountSheetVisible = false }
                )
            }

            // 支付密码弹窗
            if (paymentPasswordSheetVisible) {
                // The trailing content lambda has a ColumnScope receiver, which is why the
                // ColumnScope extension WithdrawConfirmHeader can be called inside it.
                PaymentPasswordSheet(
                    onDismiss = { paymentPasswordSheetVisible = false },
                    onVerified = { payPwd ->
                        paymentPasswordSheetVisible = false
                        val account = selectedAccount
                        if (account != null) {
                            // The sheet is hidden before submitting. The account is a local copy
                            // taken at verification time, so the request uses the account that was
                            // selected at that moment. amountCalcFen is the value from the
                            // composition that built this lambda.
                            scope.launch {
                                submitWithdraw(
                                    amountFen = amountCalcFen,
                                    acc = account,
                                    payPwd = payPwd,
                                    isSubmitting = isSubmittingState,
                                    successNetFen = submittedNetFenState,
                                    showSuccessDialog = successDialogState,
                                )
                            }
                        }
                    }
                ) {
                    // 确认信息区
                    WithdrawConfirmHeader(
                        amountYuan = formatYuanAmount(amountCalcValue),
                        serviceFeeFen = calcFeeFen,
                        config = withdrawConfig
                    )
                }
            }

            // 提交成功弹窗
            if (successDialogVisible) {
                // The gross amount is formatted from the current amountText, not from anything
                // submitWithdraw returned.
                val successAmount = formatYuanAmount(amountCalcValue)
                val submittedFen = submittedAmountFen
                // The server-side net value from submittedNetFenState comes first. If it is
                // missing, the local calcNetFen is used, but only when it is positive. Otherwise
                // netAmount is null and SuccessDialog drops its net-amount line.
                val netAmount = if (submittedFen != null) {
                    formatYuanAmount(submittedFen / 100.0)
                } else if (calcNetFen > 0) {
                    formatYuanAmount(calcNetFen / 100.0)
                } else {
                    null
                }
                val account = selectedAccount
                // With no selected account, the empty string falls through to the generic label in
                // accountTypeLabel.
                val successAccountType = accountTypeLabel(account?.type ?: "")
                // Finishing the dialog hides it and then pops this screen.
                SuccessDialog(
                    amountYuan = successAmount,
                    netYuan = netAmount,
                    accountTypeLabel = successAccountType,
                    onDone = {
                        successDialogVisible = false
                        AppNavigator.pop()
                    }
                )
            }
        }

        // 未实名认证弹窗
        if (needRealName) {
            // This sits outside the Box, so it draws over every other layer. Both buttons clear
            // needRealName. Because the flag is remembered, the prompt only appears again when the
            // screen is composed anew.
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

/**
 * A vertical gradient used as the background of the icon circle in SuccessDialog.
 */
private val WalletBlueGradient = Brush.verticalGradient(listOf(Color(0xFF4A8FEF), Color(0xFF8DBEFA)))

/**
 * A horizontal gradient ending in WalletBlue, used as the background of SuccessDialog's done
 * button.
 */
private val ConfirmGradient = Brush.horizontalGradient(listOf(Color(0xFF3D7FEF), WalletBlue))

/**
 * The notes shown by HintBottomSheet when the top bar's info button is tapped.
 */
internal val WithdrawHints = listOf(
    "提现金额将从钱包余额中冻结",
    "审核通过后金额到账，拒绝则退回余额",
    "请确保收款账号与姓名一致",
)

// The server reports bank cards as "bank_card"; the withdraw request uses "bankcard".
internal fun toWithdrawAccountType(serverType: String): String =
    if (serverType == "bank_card") "bankcard" else serverType

/**
 * Maps server account types to display labels. Any type other than the two listed, including an
 * empty string, gets the generic label.
 */
internal fun accountTypeLabel(serverType: String): String = when (serverType) {
    "bank_card" -> "银行卡"
    "alipay" -> "支付宝"
    else -> "收款账号"
}

/**
 * Back pops the navigator directly. The info button only calls onShowHint, which leaves the caller
 * to decide what to show. A 1 dp divider is drawn under the bar.
 */
@Composable
internal fun WithdrawTopBar(onShowHint: () -> Unit) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().background(SettingsTheme.TopBar.background)
                .statusBarsPadding().padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                Icon(Iconsax.Outline.ArrowLeft, "返回", Modifier.size(18.dp), tint = SettingsTheme.TopBar.titleText)
            }
            Text("钱包提现", Modifier.weight(1f), color = SettingsTheme.TopBar.titleText, fontSize = 17.sp,
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            IconButton(onClick = onShowHint, modifier = Modifier.size(40.dp)) {
                Icon(Iconsax.Outline.InfoCircle, "提现说明", Modifier.size(18.dp),
                    tint = SettingsTheme.TopBar.titleText)
            }
        }
        Box(Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.TopBar.border))
    }
}

/**
 * This is a ColumnScope extension so that weight(1f) takes the height left under the top bar. The
 * inner scroll keeps the card reachable on short screens. Its button pushes PaymentAccountScreen
 * itself, without a callback.
 */
@Composable
internal fun ColumnScope.NoAccountHint() {
    Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
        Spacer(Modifier.height(60.dp))
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                .clip(RoundedCornerShape(12.dp)).background(SettingsTheme.Base.cardBackground)
                .padding(horizontal = 24.dp, vertical = 48.dp),
            contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Icon(Iconsax.Outline.CardReceive, null, Modifier.size(48.dp),
                    tint = SettingsTheme.Text.tertiary.copy(alpha = 0.5f))
                Spacer(Modifier.height(16.dp))
                Text("暂无绑定的提现账号", color = SettingsTheme.Text.title, fontSize = 15.sp,
                    fontWeight = FontWeight.Medium)
                Spacer(Modifier.height(6.dp))
                Text("提现前需先添加收款账号", color = SettingsTheme.Text.tertiary, fontSize = 13.sp)
                Spacer(Modifier.height(20.dp))
                Box(
                    modifier = Modifier.height(40.dp).clip(RoundedCornerShape(20.dp)).background(WalletBlue)
                        .clickable { AppNavigator.push(PaymentAccountScreen()) }.padding(horizontal = 20.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Iconsax.Outline.CardSend, null, Modifier.size(16.dp), tint = Color.White)
                        Spacer(Modifier.width(4.dp))
                        Text("去添加收款账号", color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
        Spacer(Modifier.height(32.dp))
    }
}

/**
 * A stateless form: every value comes from WithdrawScreen.Content, and every change goes back
 * through a callback. It is a ColumnScope extension so the weighted form and the keypad below it
 * share the parent column's height.
 */
@Composable
internal fun ColumnScope.WithdrawApplyTab(
    selectedAccount: PaymentAccountItem?,
    onRequestAccountPick: () -> Unit,
    walletAmount: String,
    platformBalance: String,
    walletLoaded: Boolean,
    walletFailed: Boolean,
    amountYuan: String,
    onAmountChange: (String) -> Unit,
    showKeypad: Boolean,
    onShowKeypadChange: (Boolean) -> Unit,
    feeTooHigh: Boolean,
    canSubmit: Boolean,
    onConfirm: () -> Unit,
) {
    // A Double in yuan derived from the two balance strings. It is used both for the balance text
    // and for the "withdraw all" fill value.
    val regularBalanceYuan = regularBalanceYuan(walletAmount, platformBalance)
    // "Withdraw all" is only enabled when the wallet load succeeded and the balance is above zero.
    // While loading or after a failure, the fallback "0.00" strings can't be used as an amount.
    val canUseAll = walletLoaded && !walletFailed && regularBalanceYuan > 0.0
    // weight(1f) lets the form shrink when the keypad appears below it. The indication-free click
    // on the blank area closes the keypad. imePadding handles any system keyboard.
    Column(
        modifier = Modifier.fillMaxWidth().weight(1f).imePadding()
            .verticalScroll(rememberScrollState())
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {
                onShowKeypadChange(false)
            }
            .padding(horizontal = 16.dp),
    ) {
        Spacer(Modifier.height(20.dp))
        SectionLabel("提现金额（元）")
        Spacer(Modifier.height(10.dp))
        // Tapping the amount box only opens the custom keypad. No system text field is involved,
        // so all edits come through onAmountChange.
        AmountInput(value = amountYuan, isActive = showKeypad, onClick = { onShowKeypadChange(true) })
        // feeTooHigh is the caller's feeExceedsWarning. The same flag also removes canSubmit, so
        // the message explains why confirm is disabled.
        if (feeTooHigh) {
            Spacer(Modifier.height(6.dp))
            Text(
                "提现金额不足以覆盖手续费，请增加金额",
                color = Color(0xFFEF4444),
                fontSize = 12.sp,
                modifier = Modifier.padding(horizontal = 4.dp),
            )
        }
        Spacer(Modifier.height(10.dp))
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The failure check comes before the loading check, so a failed load shows the failure
            // text even if walletLoaded is still false.
            Text(
                text = when {
                    walletFailed -> "余额加载失败"
                    !walletLoaded -> "余额加载中…"
                    else -> "当前普通余额 ¥${formatYuanAmount(regularBalanceYuan)} 元"
                },
                color = if (walletFailed) SettingsTheme.Text.tertiary else SettingsTheme.Text.secondary,
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
            )
            // This fills the amount with the formatted regular balance and opens the keypad, so
            // the user can confirm or edit it right away.
            Text(
                text = "全部提现",
                modifier = Modifier.clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = canUseAll) {
                        onAmountChange(formatYuanAmount(regularBalanceYuan))
                        onShowKeypadChange(true)
                    }
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = if (canUseAll) WalletBlue else SettingsTheme.Text.placeholder,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium,
            )
        }
        Spacer(Modifier.height(24.dp))
        SectionLabel("选择收款账号")
        Spacer(Modifier.height(10.dp))
        // The keypad is closed before the account sheet is requested, so the two don't show at the
        // same time.
        PaymentAccountSummaryRow(
            item = selectedAccount,
            onClick = { onShowKeypadChange(false); onRequestAccountPick() },
        )
        Spacer(Modifier.height(24.dp))
    }

    // The keypad slides in from below by its own full height, and slides back out the same way.
    AnimatedVisibility(
        visible = showKeypad,
        enter = slideInVertically(initialOffsetY = { it }),
        exit = slideOutVertically(targetOffsetY = { it }),
    ) {
        // The keypad's confirm action closes the keypad and then calls onConfirm. The canSubmit
        // passed in decides whether that action can be triggered.
        AmountKeypad(
            amountYuan,
            onAmountChange,
            { onShowKeypadChange(false); onConfirm() },
            canSubmit,
            Modifier,
            8,
        )
    }
}

/**
 * This is the body of the payment password sheet. amountYuan is already formatted, while
 * serviceFeeFen is in fen and is converted here.
 */
@Composable
internal fun ColumnScope.WithdrawConfirmHeader(amountYuan: String, serviceFeeFen: Long, config: WithdrawConfig?) {
    Text("提现", color = SettingsTheme.Text.title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    Spacer(Modifier.height(16.dp))
    Text("¥ $amountYuan", color = SettingsTheme.Text.title, fontSize = 30.sp, fontWeight = FontWeight.Bold)
    // Before the config loads, only the title and gross amount are shown. The fee rows need the
    // rate from config.
    if (config != null) {
        Spacer(Modifier.height(18.dp))
        // For example, 301 fen is divided by 100.0 to give 3.01 before formatting.
        FeeLine("服务费", "¥${formatYuanAmount(serviceFeeFen / 100.0)}")
        Spacer(Modifier.height(10.dp))
        FeeLine("费率", "${config.feeRate}%")
    }
}

/**
 * One row with the label pushed left by weight(1f) and the value at the right edge.
 */
@Composable
private fun FeeLine(label: String, value: String) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 32.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), color = SettingsTheme.Text.secondary, fontSize = 14.sp)
        Text(value, color = SettingsTheme.Text.primary, fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}

/**
 * A read-only display of the typed amount. When the value is empty, the "0.00" placeholder and
 * placeholder tints are used. The caret follows isActive, which is the keypad's visibility.
 */
@Composable
private fun AmountInput(value: String, isActive: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth()
            .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
            .clip(RoundedCornerShape(12.dp)).background(SettingsTheme.Base.cardBackground)
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        Row(Modifier.height(48.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Iconsax.Outline.Wallet, null, Modifier.size(18.dp),
                tint = if (value.isNotEmpty()) WalletBlue else SettingsTheme.Text.placeholder)
            Spacer(Modifier.width(10.dp))
            Text("¥", color = if (value.isNotEmpty()) SettingsTheme.Text.primary else SettingsTheme.Text.placeholder,
                fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(4.dp))
            // An empty value shows the placeholder. Any non-empty string, even "0", is shown as
            // typed.
            if (value.isEmpty()) {
                Text("0.00", color = SettingsTheme.Text.placeholder, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            } else {
                Text(value, color = SettingsTheme.Text.primary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
            }
            AmountCaret(isActive, 20.dp, WalletBlue)
        }
    }
}

/**
 * Shows the selected account's type label and number on one line, with an ellipsis if it is too
 * long, or a placeholder when item is null.
 */
@Composable
private fun PaymentAccountSummaryRow(item: PaymentAccountItem?, onClick: () -> Unit) {
    // The click is only enabled when an account is selected.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(SettingsTheme.Base.cardBackground)
            .clickable(enabled = item != null, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 15.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(Iconsax.Outline.CardSend, null, Modifier.size(18.dp),
            tint = if (item != null) WalletBlue else SettingsTheme.Text.placeholder)
        Spacer(Modifier.width(10.dp))
        Text("收款账号", color = SettingsTheme.Text.primary, fontSize = 14.sp)
        Spacer(Modifier.width(12.dp))
        // The label comes from the raw server type, and the account number is appended unchanged.
        val accountText = if (item == null) "未选择" else "${accountTypeLabel(item.type)} ${item.accountNo}"
        Text(accountText, Modifier.weight(1f),
            color = if (item != null) SettingsTheme.Text.secondary else SettingsTheme.Text.placeholder,
            fontSize = 13.sp, textAlign = TextAlign.End,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        Spacer(Modifier.width(6.dp))
        Icon(Iconsax.Outline.ArrowRight3, "选择收款账号", Modifier.size(16.dp),
            tint = SettingsTheme.Text.placeholder)
    }
}

/**
 * Lists every account as an option, marks the one whose id matches selectedId, and closes itself
 * after a pick.
 */
@Composable
internal fun PaymentAccountSheet(
    accounts: List<PaymentAccountItem>,
    selectedId: Long?,
    onSelect: (PaymentAccountItem) -> Unit,
    onDismiss: () -> Unit,
) {
    // The sheet's own dismiss lambda is called after onSelect, so the selection is stored before
    // the sheet closes.
    AppBottomSheet(title = "选择收款账号", onDismiss = onDismiss) { dismiss ->
        accounts.forEachIndexed { index, item ->
            if (index > 0) Spacer(Modifier.height(8.dp))
            // A null selectedId marks no option at all. The description falls back to realName
            // when bankName is blank.
            BottomSheetOption(
                label = "${accountTypeLabel(item.type)} ${item.accountNo}",
                selected = selectedId != null && item.id == selectedId,
                onClick = {
                    onSelect(item)
                    dismiss()
                },
                icon = { },
                description = item.bankName.ifBlank { item.realName },
            )
        }
    }
}

/**
 * A modal confirmation drawn over the whole screen. amountYuan and accountTypeLabel are always
 * shown, and the net line only when netYuan is non-null.
 */
@Composable
internal fun SuccessDialog(amountYuan: String, netYuan: String?, accountTypeLabel: String, onDone: () -> Unit) {
    // The empty click handler with no indication takes every tap on the scrim, so the screen
    // underneath can't be used while the dialog is up.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.45f))
            .clickable(indication = null, interactionSource = remember { MutableInteractionSource() }) {},
        contentAlignment = Alignment.Center,
    ) {
        Box(
            modifier = Modifier.widthIn(max = 300.dp).clip(RoundedCornerShape(20.dp)).background(Color.White)
                .padding(horizontal = 28.dp, vertical = 32.dp), contentAlignment = Alignment.Center,
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Box(
                    modifier = Modifier.size(64.dp).clip(CircleShape).background(WalletBlueGradient),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Iconsax.Outline.Wallet, null, Modifier.size(32.dp), tint = Color.White)
                }
                Spacer(Modifier.height(20.dp))
                Text("提现申请已提交", color = SettingsTheme.Text.title, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Text("¥${amountYuan} · ${accountTypeLabel}收款", color = SettingsTheme.Text.secondary, fontSize = 14.sp)
                // A null netYuan means the caller had no server net value and no positive local
                // one.
                if (netYuan != null) {
                    Spacer(Modifier.height(6.dp))
                    Text("实际到账 ¥$netYuan", color = WalletBlue, fontSize = 14.sp, fontWeight = FontWeight.Medium)
                }
                Spacer(Modifier.height(6.dp))
                Text("审核通过后将自动到账", color = SettingsTheme.Text.tertiary, fontSize = 13.sp)
                Spacer(Modifier.height(24.dp))
                Box(
                    modifier = Modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(22.dp))
                        .background(ConfirmGradient).clickable(onClick = onDone),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("完成", color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/**
 * The shared section title style used for the amount and account headings in the form.
 */
@Composable
internal fun SectionLabel(text: String) {
    Text(text, color = SettingsTheme.Text.primary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
}
