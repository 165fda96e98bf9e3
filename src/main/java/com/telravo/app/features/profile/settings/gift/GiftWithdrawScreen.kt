/*
 * Lets the user exchange gift coins for wallet balance. The screen loads the wallet and the coin
 * exchange rate once, then works out a coin amount from either a quick-amount chip or a typed
 * number. It converts that amount to yuan with the rate, which is given in fen per coin. After the
 * user enters a payment password, it submits the exchange. The small composables below only draw
 * the cards and report taps or edits back through callbacks, while `Content` owns all state.
 * `formatAmount` renders every yuan figure the screen shows.
 */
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
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft2
import io.github.rabehx.iconsax.outline.ArrowRight3
import io.github.rabehx.iconsax.outline.ConvertCard
import io.github.rabehx.iconsax.outline.Gift
import io.github.rabehx.iconsax.outline.Information
import io.github.rabehx.iconsax.outline.Wallet

/**
 * Voyager screen whose `Content` holds all the state for the exchange flow and passes plain values
 * and callbacks to the private cards further down.
 */
class GiftWithdrawScreen : Screen {

    @Composable
    override fun Content() {
        val scope = rememberCoroutineScope()
        val focus = LocalFocusManager.current
        // Both loaded values start as null so the UI can tell "not loaded yet" apart from a zero
        // balance or a missing rate.
        var walletInfo by remember { mutableStateOf<WalletInfo?>(null) }
        var rateInfo by remember { mutableStateOf<CoinExchangeRate?>(null) }
        var exchanging by remember { mutableStateOf(false) }
        var showPwd by remember { mutableStateOf(false) }
        var selectedAmt by remember { mutableStateOf("") }
        var inputAmt by remember { mutableStateOf("") }

        // While `walletInfo` is null the balance counts as 0, so every quick chip is disabled and
        // `valid` stays false.
        val coinBal = walletInfo?.coinBalance ?: 0
        // Until the rate loads, the preview uses 100, which makes one coin show as one yuan; the
        // button stays disabled and shows no total.
        val rate = rateInfo?.exchangeRate ?: 100

        // Keyed on `Unit`, so this runs once when the screen enters composition. The two requests
        // run one after the other, so the rate request only starts after the wallet request
        // returns.
        LaunchedEffect(Unit) {
            walletInfo = WalletApi.getInfo(false)
            rateInfo = AppConfigApi.getCoinExchangeRate(false)
        }

        // "全部" selects the whole balance; otherwise a quick amount, then the custom input
        val selectedInt = selectedAmt.toIntOrNull()
        // `selectedAmt` and `inputAmt` are never both non-empty, because each setter clears the
        // other. Only one branch reflects the user's latest choice. An overflowing input such as
        // "99999999999" fails `toIntOrNull` and becomes 0.
        val amount = when {
            selectedAmt == "全部" -> coinBal
            selectedInt != null -> selectedInt
            else -> inputAmt.toIntOrNull() ?: 0
        }
        // The rate is in fen per coin, so dividing by 100 gives yuan. For example, 50 coins at
        // rate 85 gives 50 × 85 / 100 = 42.5 yuan.
        val yuanAmount = amount.toDouble() * rate / 100.0
        // Every condition must hold for the button to be tappable: a positive amount within the
        // balance, no request in flight, and a loaded rate. A quick chip that exceeds the balance
        // cannot be picked, but a typed amount can, and this check is what blocks it.
        val valid = amount > 0 && amount <= coinBal && !exchanging && rateInfo != null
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
                    // Shows "..." rather than 0 until the wallet arrives, so an unloaded balance
                    // is not shown as an empty one.
                    GiftBalanceCard(if (walletLoaded) coinBal.toString() else "...")

                    Spacer(Modifier.height(16.dp))
                    val rateDesc = rateInfo?.description ?: ""
                    ExchangeInfoCard(rate, rateDesc)

                    Spacer(Modifier.height(16.dp))
                    SectionLabel("选择兑换数量（荟音币）")

                    Spacer(Modifier.height(10.dp))
                    // Picking a chip clears the typed input so the `when` above uses the chip
                    // value.
                    QuickAmountSelector(
                        quickAmounts, coinBal.toString(), selectedAmt,
                        { selectedAmt = it; inputAmt = "" },
                    )

                    Spacer(Modifier.height(14.dp))
                    // Typing clears the chip selection. Clearing the field to empty also clears
                    // it, which leaves the amount at 0.
                    CustomAmountInput(
                        inputAmt, { inputAmt = it; selectedAmt = "" }, "或输入自定义数量",
                    )

                    Spacer(Modifier.height(20.dp))
                    // The preview renders even before the rate loads, using the fallback rate
                    // described above.
                    ExchangePreviewCard(amount, rate)

                    Spacer(Modifier.height(24.dp))
                    HintCard()
                }

                Spacer(Modifier.height(4.dp))
                Box(Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
                    // The shadow, gradient and click handling all follow `valid`, so a disabled
                    // button is flat, pale and ignores taps.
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
                        // The label is chosen in priority order: the in-flight state first, then a
                        // total when there is one.
                        Text(
                            when {
                                exchanging -> "兑换中..."
                                // The total can appear while the button is still disabled, for
                                // example when the typed amount is above the balance.
                                amount > 0 && rateInfo != null -> "确认兑换 ¥${formatAmount(yuanAmount)}"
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
                // The first callback dismisses the sheet. The second receives the entered password
                // and closes the sheet before starting the request.
                PaymentPasswordSheet(
                    { showPwd = false },
                    { pwd ->
                        showPwd = false
                        // The lambda uses the `amount` and `yuanAmount` from the composition that
                        // built it, so the request and the success toast show the same figures.
                        scope.launch {
                            exchanging = true
                            try {
                                // Only a non-null response counts as success. On null the screen
                                // stays open with no toast, and the user can try again.
                                val resp = WalletApi.exchange(amount, pwd, true)
                                if (resp != null) {
                                    AppToast.show("兑换成功！已到账 ¥${formatAmount(yuanAmount)}")
                                    AppNavigator.pop()
                                }
                            } finally {
                                // This runs in `finally`, so the button comes back even when the
                                // call throws. Without it the label would stay at "兑换中..." and
                                // `valid` would stay false.
                                exchanging = false
                            }
                        }
                    },
                )
            }
        }
    }
}

/** 钱包蓝色系 */
private val WalletBlue = Color(0xFF5B9CF6)

/**
 * Shared by the balance card background and the selected quick-amount chip.
 */
private val WalletBlueGradient = Brush.verticalGradient(
    listOf(Color(0xFF4A8FEF), Color(0xFF8DBEFA)),
)

/**
 * The numeric entries are parsed as coin counts. The last entry is a sentinel string that both
 * `Content` and `QuickAmountSelector` compare by value to mean "the whole balance", so renaming it
 * in one place breaks the other.
 */
internal val quickAmounts = listOf("10", "50", "100", "200", "全部")

// ==================== TopBar ====================

@Composable
internal fun GiftWithdrawTopBar() {
    // Back-button row plus a 1dp divider below it. The title takes the remaining width between two
    // 40dp slots.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(SettingsTheme.TopBar.background)
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
            Icon(
                Iconsax.Outline.ArrowLeft2,
                contentDescription = "返回",
                tint = SettingsTheme.TopBar.titleText,
                modifier = Modifier.size(20.dp),
            )
        }
        Text(
            "礼物提现",
            modifier = Modifier.weight(1f),
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
            color = SettingsTheme.TopBar.titleText,
            textAlign = TextAlign.Center,
        )
        // Matches the 40dp back button on the left, so the centred title sits in the middle of the
        // bar rather than offset to the right.
        Spacer(Modifier.width(40.dp))
    }
    // Divider drawn as a separate box under the row, outside its padding, so it spans the full
    // width.
    Box(Modifier.fillMaxWidth().height(1.dp).background(SettingsTheme.TopBar.border))
}

// ==================== Balance Card ====================

@Composable
internal fun GiftBalanceCard(balance: String) {
    val shape = RoundedCornerShape(14.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 2.dp, shape = shape, spotColor = Color(0x12000000))
            .clip(shape)
            .background(WalletBlueGradient),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 22.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.2f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Iconsax.Outline.Gift,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = Color.White,
                )
            }
            Spacer(modifier = Modifier.width(14.dp))
            Column {
                Text(text = "荟音币余额", fontSize = 13.sp, color = Color.White.copy(alpha = 0.8f))
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = balance,
                    fontSize = 36.sp,
                    fontWeight = FontWeight.Light,
                    color = Color.White,
                    letterSpacing = (-1).sp,
                )
            }
        }
    }
}

// ==================== Exchange Info ====================

@Composable
internal fun ExchangeInfoCard(exchangeRateFen: Int, description: String) {
    // The rate is converted from fen to yuan. Whole-yuan values drop the decimals: 100 gives "¥1",
    // 85 gives "¥0.85", and 150 gives "¥1.50" through `formatAmount`.
    val rate = exchangeRateFen / 100.0
    // Whole-yuan rates are shown without decimals
    val rateDisplay = if (rate == rate.toLong().toDouble()) "¥${rate.toLong()}" else "¥${formatAmount(rate)}"
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 1.dp, shape = shape, spotColor = SettingsTheme.Base.cardShadow)
            .clip(shape)
            .background(SettingsTheme.Base.cardBackground)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Iconsax.Outline.ConvertCard,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = WalletBlue,
            )
            Spacer(modifier = Modifier.width(10.dp))
            Column {
                Text("兑换汇率", fontSize = 13.sp, fontWeight = FontWeight.Medium, color = SettingsTheme.Text.title)
                Spacer(modifier = Modifier.height(2.dp))
                // A non-blank server description replaces the generated "1 coin = rate" line
                // entirely.
                val desc = description.ifBlank { "1 荟音币 = $rateDisplay 余额" }
                Text(desc, fontSize = 12.sp, color = SettingsTheme.Text.secondary)
            }
        }
    }
}

// ==================== Section Label ====================

@Composable
internal fun SectionLabel(text: String) {
    Text(text = text, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, color = SettingsTheme.Text.primary)
}

// ==================== Quick Amount Selector ====================

@Composable
internal fun QuickAmountSelector(
    amounts: List<String>,
    maxBalance: String,
    selected: String,
    onSelect: (String) -> Unit,
) {
    // The balance arrives as a string and is parsed back. A string that fails to parse counts as
    // 0, which disables every chip.
    val balanceDouble = maxBalance.toDoubleOrNull() ?: 0.0
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        for (item in amounts) {
            val isSelected = selected == item
            // The whole-balance chip is disabled only for a non-positive balance. A numeric chip
            // is disabled when its value exceeds the balance, so with a balance of 60 the "100"
            // and "200" chips are disabled. An item that does not parse counts as 0 and stays
            // enabled.
            val isDisabled = if (item == "全部") balanceDouble <= 0 else (item.toDoubleOrNull() ?: 0.0) > balanceDouble

            // A chip that is both selected and disabled is drawn with the disabled style, so the
            // highlight never shows on a chip the user can no longer use.
            val boxModifier = Modifier
                .weight(1f)
                .height(40.dp)
                .clip(RoundedCornerShape(10.dp))
                .then(
                    if (isSelected && !isDisabled)
                        Modifier.background(WalletBlueGradient)
                    else
                        Modifier
                            .then(
                                if (isDisabled)
                                    Modifier.border(1.dp, Color(0xFFE5E7EB), RoundedCornerShape(10.dp))
                                else
                                    Modifier.border(1.dp, Color(0xFFE2E8F0), RoundedCornerShape(10.dp))
                            )
                            .background(if (isDisabled) Color(0xFFF9FAFB) else Color.White)
                )

            // Disabled chips ignore taps, so `onSelect` never receives an amount above the balance
            // from here.
            Box(
                modifier = boxModifier.clickable(enabled = !isDisabled) { onSelect(item) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = item,
                    fontSize = 13.sp,
                    fontWeight = if (isSelected && !isDisabled) FontWeight.SemiBold else FontWeight.Normal,
                    color = when {
                        // The disabled check comes before the selected check, so a selected but
                        // disabled chip gets the grey text, matching its background.
                        isDisabled -> Color(0xFFD1D5DB)
                        isSelected -> Color.White
                        else -> SettingsTheme.Text.secondary
                    },
                )
            }
        }
    }
}

// ==================== Custom Amount Input ====================

@Composable
internal fun CustomAmountInput(value: String, onValueChange: (String) -> Unit, placeholder: String) {
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 1.dp, shape = shape, spotColor = SettingsTheme.Base.cardShadow)
            .clip(shape)
            .background(SettingsTheme.Base.cardBackground)
            .padding(horizontal = 16.dp, vertical = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                Iconsax.Outline.Gift,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (value.isNotEmpty()) WalletBlue else SettingsTheme.Text.placeholder,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // Unstyled text field. The card and icon are drawn by the enclosing box, and the
            // placeholder is drawn by the decoration box.
            BasicTextField(
                value = value,
                onValueChange = { newValue ->
                    if (newValue.isEmpty() || newValue.matches(Regex("^\\d+$"))) {
                        // Only an empty string or all-digit text is passed up. Any other edit,
                        // such as a pasted "1.5" or "-3", is dropped, so the field keeps its
                        // previous value because its `value` comes from the caller.
                        onValueChange(newValue)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
                    .registerImeTapRegion(),
                singleLine = true,
                textStyle = TextStyle(color = SettingsTheme.Text.primary, fontSize = 16.sp),
                decorationBox = { innerTextField ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // The placeholder sits in the same box beneath the real text field and
                        // disappears as soon as any digit is entered.
                        if (value.isEmpty()) {
                            Text(placeholder, fontSize = 16.sp, color = SettingsTheme.Text.placeholder)
                        }
                        innerTextField()
                    }
                },
            )
        }
    }
}

// ==================== Exchange Preview Card ====================

@Composable
internal fun ExchangePreviewCard(coinAmount: Int, exchangeRateFen: Int) {
    // Uses the same fen-to-yuan formula as `Content`, so the preview and the button total always
    // agree for the same amount and rate.
    val balanceAmount = coinAmount.toDouble() * exchangeRateFen / 100.0
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .shadow(elevation = 1.dp, shape = shape, spotColor = SettingsTheme.Base.cardShadow)
            .clip(shape)
            .background(SettingsTheme.Base.cardBackground)
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(40.dp).clip(CircleShape).background(WalletBlue.copy(alpha = 0.1f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Iconsax.Outline.Wallet, contentDescription = null, modifier = Modifier.size(20.dp), tint = WalletBlue)
            }
            Spacer(modifier = Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("预计获得余额", fontSize = 13.sp, color = SettingsTheme.Text.secondary)
                Spacer(modifier = Modifier.height(2.dp))
                // A zero amount shows a dash instead of "¥0.00", and the title colour drops to
                // tertiary to match.
                val display = if (coinAmount > 0) "¥${formatAmount(balanceAmount)}" else "—"
                Text(
                    display,
                    fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
                    color = if (coinAmount > 0) SettingsTheme.Text.title else SettingsTheme.Text.tertiary,
                )
            }
            // The gift-to-wallet arrow icons appear only when there is something to convert.
            if (coinAmount > 0) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Iconsax.Outline.Gift, contentDescription = null, modifier = Modifier.size(14.dp), tint = SettingsTheme.Text.tertiary)
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(Iconsax.Outline.ArrowRight3, contentDescription = null, modifier = Modifier.size(12.dp), tint = SettingsTheme.Text.tertiary)
                    Spacer(modifier = Modifier.width(4.dp))
                    Icon(Iconsax.Outline.Wallet, contentDescription = null, modifier = Modifier.size(14.dp), tint = WalletBlue)
                }
            }
        }
    }
}

// ==================== Confirm Button ====================

internal val ConfirmGradient = Brush.horizontalGradient(listOf(Color(0xFF3D7FEF), Color(0xFF5B9CF6)))

// ==================== Hint Card ====================

@Composable
internal fun HintCard() {
    // A static notice card with no state and no callbacks.
    val shape = RoundedCornerShape(12.dp)
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(shape)
            .background(SettingsTheme.PrivacyBanner.background)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            Icon(
                Iconsax.Outline.Information,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = SettingsTheme.PrivacyBanner.icon,
            )
            Spacer(modifier = Modifier.width(8.dp))
            Column {
                Text(
                    text = "温馨提示",
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Medium,
                    color = SettingsTheme.PrivacyBanner.icon,
                )
                Spacer(modifier = Modifier.height(4.dp))
                // Fixed notice text that is not derived from the loaded rate or balance.
                Text(
                    text = "• 荟音币兑换为余额后不可退回\n• 兑换比例以实时汇率为准，实时到账\n• 单次最低兑换 1 荟音币",
                    fontSize = 12.sp,
                    color = SettingsTheme.PrivacyBanner.text,
                    lineHeight = 20.sp,
                )
            }
        }
    }
}

// ==================== Formatting Helpers ====================

internal fun formatAmount(value: Double): String {
    // Round to whole fen so binary fractions such as 0.29 keep their last digit
    val cents = Math.round(value * 100)
    // Whole yuan come from integer division of the rounded fen count. For example, 42.5 becomes
    // 4250 fen, giving 42 yuan with a remainder of 50.
    val yuan = cents / 100
    val remainder = cents % 100
    // A single-digit remainder is zero-padded so the result always shows two decimals: 4205 fen
    // becomes "42.05", not "42.5".
    return if (remainder < 10) "$yuan.0$remainder" else "$yuan.$remainder"
}
