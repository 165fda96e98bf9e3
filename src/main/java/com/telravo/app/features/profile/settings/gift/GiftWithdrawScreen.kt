package com.telravo.app.features.profile.settings.gift

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.CoinExchangeRate
import com.telravo.app.api.model.WalletInfo
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.features.profile.settings.PaymentPasswordSheet

import kotlinx.coroutines.launch

class GiftWithdrawScreen : Screen {

    @Composable
    override fun Content() {
        val scope = rememberCoroutineScope()
        val focus = LocalFocusManager.current
        var walletInfo by remember { mutableStateOf<WalletInfo?>(null) }
        var rateInfo by remember { mutableStateOf<CoinExchangeRate?>(null) }
        var exchanging by remember { mutableStateOf(false) }
        var showPwd by remember { mutableStateOf(false) }
        var selectedAmt by remember { mutableStateOf("") }
        var inputAmt by remember { mutableStateOf("") }

        // The balance counts as 0 until the wallet loads, so no positive amount passes the balance
        // check and the button stays disabled.
        val coinBal = walletInfo?.coinBalance ?: 0
        // Until the rate loads, the preview and button use 100, which makes one coin show as one
        // yuan.
        val rate = rateInfo?.exchangeRate ?: 100

        LaunchedEffect(Unit) {
            walletInfo = WalletApi.getInfo(false)
            rateInfo = AppConfigApi.getCoinExchangeRate(false)
        }

        // "全部" selects the whole balance; otherwise a quick amount, then the custom input
        val selectedInt = selectedAmt.toIntOrNull()
        // Only one source is ever non-empty, because picking a quick amount clears the input and
        // typing clears the selection. Empty or non-numeric input becomes 0, which is invalid.
        val amount = when {
            // "全部" follows the current balance, so it updates once the wallet loads.
            selectedAmt == "全部" -> coinBal
            selectedInt != null -> selectedInt
            else -> inputAmt.toIntOrNull() ?: 0
        }
        // Preview yuan value, in percent of a coin per coin: 500 coins at rate 100 give 500.0, and
        // at rate 80 give 400.0.
        val yuanAmount = amount.toDouble() * rate / 100.0
        // While an exchange is running the button is disabled, so a second password sheet cannot
        // start another request.
        val valid = amount > 0 && amount <= coinBal && !exchanging
        val walletLoaded = walletInfo != null

        Box(Modifier.fillMaxSize().clearFocusOnTap(focus)) {
            Column(
                Modifier.fillMaxSize()
                    .background(SettingsTheme.Base.pageBackground)
            ) {
                GiftWithdrawTopBar()

                Column(
                    Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())
                        .padding(horizontal = 16.dp),
                ) {
                    Spacer(Modifier.height(20.dp))
                    // "..." marks a balance that has not loaded yet, so it is not mistaken for a
                    // real balance of 0.
                    GiftBalanceCard(if (walletLoaded) coinBal.toString() else "...")

                    Spacer(Modifier.height(16.dp))
                    val rateDesc = rateInfo?.description ?: ""
                    ExchangeInfoCard(rate, rateDesc)

                    Spacer(Modifier.height(16.dp))
                    SectionLabel("选择兑换数量（荟音币）")

                    Spacer(Modifier.height(10.dp))
                    QuickAmountSelector(
                        quickAmounts, coinBal.toString(), selectedAmt,
                        { selectedAmt = it; inputAmt = "" },
                    )

                    Spacer(Modifier.height(14.dp))
                    CustomAmountInput(
                        inputAmt, { inputAmt = it; selectedAmt = "" }, "或输入自定义数量",
                    )

                    Spacer(Modifier.height(20.dp))
                    ExchangePreviewCard(amount, rate)

                    Spacer(Modifier.height(24.dp))
                    HintCard()
                }

                Spacer(Modifier.height(4.dp))
                Box(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Box(
                        Modifier.fillMaxWidth().height(48.dp)
                            .shadow(
                                if (valid) 3.dp else 0.dp,
                                RoundedCornerShape(24.dp),
                                spotColor = Color(0x1A3D7FEF),
                            )
                            .clip(RoundedCornerShape(24.dp))
                            .background(if (valid) ConfirmGradient else Brush.horizontalGradient(listOf(Color(0xFFC7D2FE), Color(0xFFA5B4FC))))
                            .clickable(enabled = valid) { showPwd = true },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            when {
                                // The in-progress label takes precedence over the amount label.
                                exchanging -> "兑换中..."
                                amount > 0 -> "确认兑换 ¥${formatAmount(yuanAmount)}"
                                else -> "确认兑换"
                            },
                            fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold,
                            color = if (valid) Color.White else Color.White.copy(alpha = 0.6f),
                        )
                    }
                }
            }

            if (showPwd) {
                PaymentPasswordSheet(
                    { showPwd = false },
                    { pwd ->
                        showPwd = false
                        // The sheet is closed before the request starts.
                        scope.launch {
                            exchanging = true
                            try {
                                val resp = WalletApi.exchange(amount, pwd, true)
                                // A null response shows no toast and keeps the screen open, so the
                                // user can retry.
                                if (resp != null) {
                                    AppToast.show("兑换成功！已到账 ¥${formatAmount(yuanAmount)}")
                                    AppNavigator.pop()
                                }
                            } finally {
                                // Resetting in finally re-enables the button even if the request
                                // throws.
                                exchanging = false
                            }
                        }
                    },
                )
            }
        }
    }
}
