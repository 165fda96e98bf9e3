/*
 * Shows a balance recharge screen in Compose, where Content owns all mutable state and the other
 * composables only draw values and report taps through callbacks. On first composition Content
 * loads wallet info and payment channel config in two effects. It filters the fixed channel list
 * by the config flags and turns the typed amount into whole fen, which gates submission.
 * Submitting launches a coroutine in the composition scope and stores its Job, then hands the
 * state holders to submitRecharge. Tapping the amount shows the keypad, and opening the channel
 * sheet hides it so a separate submit button appears.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.AmountCaret
import com.telravo.app.core.ui.AppBottomSheet
import com.telravo.app.core.ui.BottomSheetOption

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.arrowLeft
import io.github.rabehx.iconsax.outline.arrowRight3
import io.github.rabehx.iconsax.outline.infoCircle
import io.github.rabehx.iconsax.outline.wallet

import org.jetbrains.compose.resources.painterResource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.PaymentChannelsConfig
import com.telravo.app.api.model.WalletInfo
import com.telravo.app.core.ui.AmountKeypad
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.roundToLong

/**
 * Cap in yuan. Content compares the amount against this value times 100 in fen, so 5000 yuan
 * allows up to 500000 fen, and the first hint line embeds the same number so the two stay in step.
 */
private const val MAX_RECHARGE_YUAN = 5000
private const val RES_PREFIX = "composeResources/paopao.composeapp.generated.resources/drawable"

/**
 * Shared accent colour for the currency sign, the caret and the enabled submit button.
 */
internal val WalletBlue = Color(0xFF5B9CF6)

private val WalletBlueGradient = Brush.verticalGradient(
    listOf(Color(0xFF4A8FEF), Color(0xFF8DBEFA))
)

/**
 * Shown in the info dialog, where each entry gets a bullet prefix and the entries are joined by
 * newlines.
 */
internal val RechargeHints = listOf(
    "单笔充值上限 ¥${MAX_RECHARGE_YUAN}",
    "充值金额直接到账普通余额，可提现",
    "支付成功后约 2 秒到账",
)

/**
 * Candidate channels in display order. Content keeps only the entries whose key matches an enabled
 * config flag, and the first survivor is the default selection. The key strings must match the
 * branches of the when in Content, because any other key is filtered out.
 */
internal val allChannels = listOf(
    PaymentChannel("alipay", "支付宝支付", "alipay_app", Color(0xFF1677FF), PayIcons.alipay),
    PaymentChannel("wechat", "微信支付", "wechat_app", Color(0xFF07C160), PayIcons.wechat),
    PaymentChannel("douyin", "抖音支付", "douyin_app", Color(0xFFFF0050), PayIcons.douyin),
)

@Composable
internal fun TopBar(onShowHint: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(SettingsTheme.TopBar.background)
            .statusBarsPadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button pops through the app navigator directly instead of taking a
            // callback, so this bar always leaves the current screen.
            IconButton(onClick = { AppNavigator.pop() }, modifier = Modifier.size(40.dp)) {
                Icon(
                    Iconsax.Outline.arrowLeft,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = SettingsTheme.TopBar.titleText,
                )
            }
            // weight(1f) gives the title the space between two 40dp buttons of equal size, so the
            // centred text lands in the middle of the bar.
            Text(
                "余额充值",
                modifier = Modifier.weight(1f),
                color = SettingsTheme.TopBar.titleText,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            IconButton(onClick = onShowHint, modifier = Modifier.size(40.dp)) {
                Icon(
                    Iconsax.Outline.infoCircle,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = SettingsTheme.TopBar.titleText,
                )
            }
        }
        // 1dp divider drawn under the button row.
        Box(
            Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(SettingsTheme.TopBar.border)
        )
    }
}

@Composable
internal fun BalanceHeader(
    walletAmount: String,
    platformBalance: String,
    isLoading: Boolean,
) {
    // Computed from both raw strings by regularBalanceYuan and rendered through formatYuanAmount
    // below.
    val regularBalance = regularBalanceYuan(walletAmount, platformBalance)
    // 平台币不可提现，单独展示
    val platformCoins = platformBalance.toDoubleOrNull() ?: 0.0

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
            .padding(top = 16.dp)
            .shadow(2.dp, RoundedCornerShape(14.dp), spotColor = Color(0x12000000))
            .clip(RoundedCornerShape(14.dp))
            .background(WalletBlueGradient)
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
                    Iconsax.Outline.wallet,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = Color.White,
                )
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "普通余额（可提现）",
                    color = Color.White.copy(alpha = 0.8f),
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(4.dp))
                // While the wallet request is pending, a small spinner takes the place of the
                // amount.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White.copy(alpha = 0.6f),
                        strokeWidth = 2.dp,
                    )
                } else {
                    Text(
                        "¥${formatYuanAmount(regularBalance)}",
                        color = Color.White,
                        fontSize = 28.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
                // The extra platform-coin line appears only after loading and only for a positive
                // value, so zero or unparseable input shows nothing.
                if (!isLoading && platformCoins > 0.0) {
                    Spacer(Modifier.height(4.dp))
                    Text(
                        "另有平台币 ¥${formatYuanAmount(platformCoins)}（不可提现）",
                        color = Color.White.copy(alpha = 0.7f),
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

@Composable
internal fun AmountInputSection(
    amountText: String,
    isActive: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The whole card is tappable with no ripple (indication is null). Content uses this tap to
        // show the keypad again.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                .clip(RoundedCornerShape(12.dp))
                .background(SettingsTheme.Base.cardBackground)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = onClick,
                )
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The currency sign switches to the accent colour as soon as any text has been typed.
            Text(
                "¥",
                color = if (amountText.isNotEmpty()) WalletBlue else SettingsTheme.Text.tertiary,
                fontSize = 36.sp,
                fontWeight = FontWeight.Light,
            )
            Spacer(Modifier.width(8.dp))
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (amountText.isEmpty()) {
                    Text(
                        "请输入充值金额",
                        color = SettingsTheme.Text.tertiary,
                        fontSize = 24.sp,
                    )
                } else {
                    Text(
                        amountText,
                        color = SettingsTheme.Text.primary,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Light,
                    )
                }
                // The caret follows the text or the placeholder. It receives isActive, which
                // Content sets from whether the keypad is showing.
                AmountCaret(isActive, 34.dp, WalletBlue)
            }
        }
    }
}

@Composable
internal fun PaymentChannelSummaryRow(
    channel: PaymentChannel?,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp)
    ) {
        Text(
            "支付方式",
            color = SettingsTheme.Text.primary,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
        Spacer(Modifier.height(10.dp))
        // The click is disabled when channel is null, so the sheet cannot open while no channel is
        // enabled.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                .clip(RoundedCornerShape(12.dp))
                .background(SettingsTheme.Base.cardBackground)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    enabled = channel != null,
                    onClick = onClick,
                )
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Color.Unspecified as the tint keeps the drawable's own colours instead of
            // recolouring the icon.
            if (channel != null) {
                Icon(
                    painter = painterResource(channel.icon),
                    contentDescription = channel.label,
                    modifier = Modifier.size(24.dp),
                    tint = Color.Unspecified,
                )
                Spacer(Modifier.width(10.dp))
            }
            // With no channel, a placeholder label in tertiary colour is shown and the trailing
            // arrow is omitted.
            Text(
                channel?.label ?: "当前无可用支付方式",
                modifier = Modifier.weight(1f),
                color = if (channel != null) SettingsTheme.Text.primary else SettingsTheme.Text.tertiary,
                fontSize = 15.sp,
            )
            if (channel != null) {
                Icon(
                    Iconsax.Outline.arrowRight3,
                    contentDescription = null,
                    modifier = Modifier.size(18.dp),
                    tint = SettingsTheme.Text.tertiary,
                )
            }
        }
    }
}

@Composable
internal fun PaymentChannelSheet(
    channels: List<PaymentChannel>,
    selectedKey: String,
    onSelect: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // AppBottomSheet hands in a dismiss lambda. A tap on an option reports the key and then
    // dismisses, and Content's onSelect also clears its own show flag.
    AppBottomSheet("选择支付方式", onDismiss) { dismiss ->
        channels.forEachIndexed { index, channel ->
            if (index > 0) {
                Spacer(Modifier.height(10.dp))
            }
            BottomSheetOption(
                channel.label,
                channel.key == selectedKey,
                {
                    onSelect(channel.key)
                    dismiss()
                },
            ) {
                Icon(
                    painter = painterResource(channel.icon),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp),
                    tint = Color.Unspecified,
                )
            }
        }
    }
}

/**
 * 余额充值：输入金额 → 选择支付方式 → 下单并调起支付（见 submitRecharge）。
 * [onRechargeFinished] 在支付成功后回调，调用方据此刷新余额。
 */
class BalanceRechargeScreen(
    val onRechargeFinished: (() -> Unit)? = null,
) : Screen {
    @Composable
    override fun Content() {
        // The scope is tied to this composition, so a payment coroutine launched from it is
        // cancelled when the screen leaves composition.
        val scope = rememberCoroutineScope()
        // Kept as MutableState holders rather than delegated vars, because submitRecharge receives
        // the holders themselves and writes into them.
        val walletInfo = remember { mutableStateOf(WalletInfo()) }
        var walletLoading by remember { mutableStateOf(true) }
        val channelsConfig = remember { mutableStateOf(PaymentChannelsConfig()) }
        val isSubmitting = remember { mutableStateOf(false) }
        val paymentJob = remember { mutableStateOf<Job?>(null) }
        var amountText by remember { mutableStateOf("") }
        // The keypad starts visible, so the user can type the amount straight away.
        var showKeypad by remember { mutableStateOf(true) }
        var showChannelSheet by remember { mutableStateOf(false) }
        var showHint by remember { mutableStateOf(false) }
        // Empty means no explicit choice yet. The selection logic then falls back to the first
        // enabled channel.
        var selectedKey by remember { mutableStateOf("") }

        // Any exception is swallowed, and walletLoading is cleared in both cases, so on failure
        // the header stops spinning and shows a default WalletInfo.
        LaunchedEffect(Unit) {
            try {
                walletInfo.value = WalletApi.getInfo(false)
            } catch (_: Exception) {
                // 余额加载失败不阻塞充值
            }
            walletLoading = false
        }
        // A separate effect, so the channel config loads alongside the wallet request instead of
        // waiting behind it.
        LaunchedEffect(Unit) { loadPaymentChannels(channelsConfig) }

        val cfg = channelsConfig.value
        // Recomputed on every recomposition from the current config, so a late config load updates
        // the list and the default selection.
        val channels = allChannels.filter {
            when (it.key) {
                "alipay" -> cfg.alipayPayEnabled
                "wechat" -> cfg.wechatPayEnabled
                "douyin" -> cfg.douyinPayEnabled
                else -> false
            }
        }
        // If the chosen key is no longer enabled, the selection falls back to the first enabled
        // channel, and an empty list gives null. For example, a stored "wechat" after that flag
        // turns off resolves to the first remaining channel.
        val selected = channels.firstOrNull { it.key == selectedKey } ?: channels.firstOrNull()
        // Works in whole fen to avoid fractional yuan. "12.34" gives 1234.0 and then 1234. "0.29"
        // gives 28.999999999999996, which rounds back to 29. Empty or non-numeric text gives 0 and
        // so fails canSubmit.
        val amountFen = ((amountText.toDoubleOrNull() ?: 0.0) * 100).roundToLong()
        // All four conditions must hold. For example, 5000.00 is 500000 fen and passes, while
        // 5000.01 is 500001 and fails. The isSubmitting check blocks a second submit while one is
        // running.
        val canSubmit = amountFen > 0 && amountFen <= MAX_RECHARGE_YUAN * 100L && selected != null && !isSubmitting.value

        // Shared by the keypad confirm and the bottom button. It re-checks the canSubmit and
        // selected values captured in this composition before launching.
        val submit: () -> Unit = {
            if (canSubmit && selected != null) {
                // The launched Job is stored in paymentJob, and the same holder is also passed
                // into submitRecharge.
                paymentJob.value = scope.launch {
                    submitRecharge(this@BalanceRechargeScreen, amountFen, selected, isSubmitting, walletInfo, paymentJob)
                }
            }
        }

        Column(Modifier.fillMaxSize().background(SettingsTheme.Base.pageBackground)) {
            TopBar(onShowHint = { showHint = true })
            // A weighted, scrollable middle section keeps the keypad or the submit button pinned
            // to the bottom of the screen.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                BalanceHeader(walletInfo.value.walletAmount, walletInfo.value.platformBalance, walletLoading)
                Spacer(Modifier.height(16.dp))
                // Tapping the amount card brings the keypad back if the channel row had hidden it.
                AmountInputSection(amountText, showKeypad) { showKeypad = true }
                Spacer(Modifier.height(12.dp))
                // Opening the sheet hides the keypad, so the plain submit button shows beneath the
                // content.
                PaymentChannelSummaryRow(selected) {
                    showKeypad = false
                    showChannelSheet = true
                }
            }
            if (showKeypad) {
                // The keypad edits amountText through its callback and receives canSubmit to
                // enable its own confirm action.
                AmountKeypad(amountText, { amountText = it }, submit, canSubmit)
            } else {
                // The colour and the clickable state both follow canSubmit, so a disabled button
                // looks grey and ignores taps.
                Box(
                    Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(24.dp))
                        .background(if (canSubmit) WalletBlue else SettingsTheme.Button.disabledBackground)
                        .clickable(enabled = canSubmit, onClick = submit).padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // The spinner shows for as long as isSubmitting is set.
                    if (isSubmitting.value) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                    } else {
                        Text("立即充值", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            }
        }

        if (showChannelSheet) {
            // Receives the filtered channels and the resolved selection, so the default channel is
            // highlighted even when nothing has been chosen explicitly.
            PaymentChannelSheet(
                channels = channels,
                selectedKey = selected?.key ?: "",
                onSelect = {
                    selectedKey = it
                    showChannelSheet = false
                },
                onDismiss = { showChannelSheet = false },
            )
        }

        if (showHint) {
            // The dialog closes either by dismissal or by its confirm button, and both paths only
            // clear showHint.
            AlertDialog(
                onDismissRequest = { showHint = false },
                title = { Text("充值说明") },
                text = { Text(RechargeHints.joinToString("\n") { "• $it" }) },
                confirmButton = { TextButton(onClick = { showHint = false }) { Text("知道了") } },
            )
        }
    }
}
