/*
 * Builds the wallet detail page: a gradient header with the total balance, a platform-coin card, a
 * regular-balance card and a recharge entry. WalletDetailScreen keeps four remembered states: the
 * fetched WalletInfo, a loading flag that swaps amounts for grey placeholder boxes, the
 * explanation-dialog flag, and a refresh counter. An effect keyed on the counter runs
 * loadWalletDetail, and the recharge screen's callback bumps the counter to fetch again. A second
 * effect runs once on entry and opens the explanation dialog on the first visit. The regular
 * balance is the total minus platform coins, clamped at zero, and formatted to two decimals by
 * formatBalanceYuan.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.model.WalletInfo
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.IosConfirmDialog
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Information
import androidx.compose.runtime.MutableState
import com.telravo.app.core.storage.SettingsManager
import io.github.rabehx.iconsax.outline.ArrowLeft

// 平台币卡片（浅蓝渐变）
private val PlatformCoinBlue = Color(0xFF4A8FEF)
/**
 * Shared by the header background, the platform-coin badge circle and the recharge entry's icon
 * tile.
 */
private val PlatformCoinGradient = Brush.verticalGradient(listOf(Color(0xFF5B9CF6), Color(0xFF8DBEFA)))
// 余额卡片（绿色渐变）
private val BalanceGreen = Color(0xFF10B981)
/**
 * Used only for the regular-balance badge circle, pairing with BalanceGreen for that card's amount
 * text.
 */
private val BalanceGradient = Brush.verticalGradient(listOf(Color(0xFF34D399), Color(0xFF6EE7B7)))

/**
 * Formats a yuan amount with exactly two decimals by working in whole cents. Its only caller
 * passes normalBalance, which is clamped at zero, so the input here is never negative.
 */
private fun formatBalanceYuan(value: Double): String {
  val yuan = (value * 100 + 0.5).toLong() / 100
  // Amount to cents, half rounded up, then split and padded: 3.456 gives 3 and 46, "3.46"; 3.05 gives
  // "3.05".
  val jiao = (value * 100 + 0.5).toLong() % 100
  return "$yuan.${jiao.toString().padStart(2, '0')}"
}

/**
 * Voyager screen whose Content holds all wallet state locally; nothing survives leaving the screen
 * except the stored first-visit flag.
 */
class WalletDetailScreen : Screen {
    @Composable
    override fun Content() {
        // Starts as a default WalletInfo and is replaced by loadWalletDetail; a failed fetch
        // leaves whatever it held before.
        val walletInfo = remember { mutableStateOf(WalletInfo()) }
        // True only until the first load finishes. A later refresh never sets it back, so the old
        // numbers stay visible until new ones arrive.
        val walletLoading = remember { mutableStateOf(true) }
        // Controls the explanation dialog; set by the header info button or by the first-visit
        // check, and cleared by either dialog action.
        val showWalletInfo = remember { mutableStateOf(false) }
        // Counter whose only job is to change: each increment restarts the effect keyed on it and
        // triggers a fresh fetch.
        val refreshKey = remember { mutableStateOf(0) }

        // Keyed on refreshKey, so it runs on first composition and again every time the recharge
        // callback increments the counter.
        LaunchedEffect(refreshKey.value) {
            loadWalletDetail(walletInfo, walletLoading)
        }

        // Keyed on Unit, so it runs once each time this screen enters composition, not on
        // recompositions.
        LaunchedEffect(Unit) {
            checkInfoDialog(showWalletInfo)
        }

        // Unparsable amount strings count as 0.0 here; for example, an empty platformBalance makes
        // the whole total count as regular balance.
        val platformBalance = walletInfo.value.platformBalance.toDoubleOrNull() ?: 0.0
        val walletAmt = walletInfo.value.walletAmount.toDoubleOrNull() ?: 0.0
        // Clamped at zero so a platform balance above the total never shows as negative. For
        // example, "12.5" and "2.25" give 10.25, and "10" and "12" give 0.0.
        val normalBalance = (walletAmt - platformBalance).coerceAtLeast(0.0)

        Box(
            Modifier.fillMaxSize().background(SettingsTheme.Base.pageBackground),
        ) {
            // Scrolls vertically so the cards and recharge entry stay reachable on short screens.
            Column(
                Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())
            ) {
                // 渐变导航栏 + 总余额
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(PlatformCoinGradient)
                        .statusBarsPadding()
                        .padding(start = 4.dp, top = 6.dp, end = 4.dp, bottom = 32.dp)
                ) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        // Back button leaves this screen through the app navigator.
                        IconButton(onClick = { AppNavigator.pop() }, Modifier.size(32.dp)) {
                            walletHeaderIconStart()
                        }
                        Spacer(Modifier.weight(1f))
                        // Reopens the explanation dialog on demand, regardless of the stored
                        // first-visit flag.
                        IconButton(onClick = { showWalletInfo.value = true }, Modifier.size(32.dp)) {
                            walletHeaderIconEnd()
                        }
                    }

                    Spacer(Modifier.height(20.dp))
                    // 总余额
                    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text("钱包总余额(元)", color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp)
                        Spacer(Modifier.height(8.dp))
                        // While loading, a translucent block of roughly the amount's size stands
                        // in for the total.
                        if (walletLoading.value) {
                            Box(
                                Modifier.width(160.dp).height(40.dp).clip(RoundedCornerShape(8.dp))
                                    .background(Color.White.copy(alpha = 0.2f))
                            )
                        } else {
                            // Shows the walletAmount string exactly as received, without the
                            // two-decimal formatting applied to the regular balance.
                            Text(
                                walletInfo.value.walletAmount,
                                color = Color.White,
                                fontSize = 40.sp,
                                fontWeight = FontWeight.Light,
                            )
                        }
                    }
                }

        Spacer(Modifier.height(16.dp))

                // 平台币
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp),
                ) {
                    // Card styling is shared with the regular-balance card: shadow, then clip,
                    // then white background, then inner padding, in that order so the shadow and
                    // fill follow the rounded shape.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .shadow(2.dp, RoundedCornerShape(12.dp))
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .padding(20.dp),
                    ) {
                        Column {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    Modifier.size(40.dp).clip(CircleShape).background(PlatformCoinGradient),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text("币", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                }
                                Spacer(Modifier.width(12.dp))
                                Column {
                                    Text("平台币", color = Color(0xFF1F2937), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                    Text("仅可在平台内使用，不可提现", color = Color(0xFF9CA3AF), fontSize = 12.sp)
                                }
                            }
                            Spacer(Modifier.height(16.dp))
                            Row(verticalAlignment = Alignment.Bottom) {
                                // Same loading rule as the header: a grey placeholder until
                                // walletLoading turns false.
                                if (walletLoading.value) {
                                    Box(
                                        Modifier
                                            .width(120.dp)
                                            .height(32.dp)
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(Color(0xFFF0F0F0)),
                                    )
                                } else {
                                    // Platform balance is also shown as the raw string from
                                    // WalletInfo, not passed through formatBalanceYuan.
                                    Text(
                                        walletInfo.value.platformBalance,
                                        color = PlatformCoinBlue,
                                        fontSize = 32.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                                Spacer(Modifier.width(8.dp))
                                // The unit label renders in both states, so it sits beside the
                                // placeholder while loading.
                                Text("元", color = Color(0xFF9CA3AF), fontSize = 14.sp)
                            }
                        }
                    }
                }

                // 普通余额
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 20.dp),
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .shadow(2.dp, RoundedCornerShape(12.dp))
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .padding(20.dp),
                    ) {
                        Column {
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Box(
                                    Modifier.size(40.dp).clip(CircleShape).background(BalanceGradient),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text("余", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                                }
                                Spacer(Modifier.width(12.dp))
                                Column {
                                    Text("普通余额", color = Color(0xFF1F2937), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                    Text("可提现、可转账、可发红包", color = Color(0xFF9CA3AF), fontSize = 12.sp)
                                }
                            }
                            Spacer(Modifier.height(16.dp))
                            Row(verticalAlignment = Alignment.Bottom) {
                                // Placeholder matches the platform card's, so both cards keep the
                                // same height while loading.
                                if (walletLoading.value) {
                                    Box(
                                        Modifier
                                            .width(120.dp)
                                            .height(32.dp)
                                            .clip(RoundedCornerShape(6.dp))
                                            .background(Color(0xFFF0F0F0)),
                                    )
                                } else {
                                    // Only this amount is derived on the client: total minus
                                    // platform coins, clamped and rounded to cents.
                                    Text(
                                        formatBalanceYuan(normalBalance),
                                        color = BalanceGreen,
                                        fontSize = 32.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                }
                                Spacer(Modifier.width(8.dp))
                                Text("元", color = Color(0xFF9CA3AF), fontSize = 14.sp)
                            }
                        }
                    }
                }

                // 余额充值入口
                Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                    // The whole card is the tap target for opening the recharge screen.
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .shadow(1.dp, RoundedCornerShape(12.dp))
                            .clip(RoundedCornerShape(12.dp))
                            .background(Color.White)
                            .clickable {
                                // The callback handed to BalanceRechargeScreen increments
                                // refreshKey, which restarts the load effect so this screen
                                // fetches the balances again.
                                AppNavigator.push(BalanceRechargeScreen {
                                    refreshKey.value++
                                })
                            }
                    ) {
                        Row(
                            Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 16.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Box(
                                Modifier.size(40.dp).clip(RoundedCornerShape(12.dp)).background(PlatformCoinGradient),
                                contentAlignment = Alignment.Center,
                            ) {
                                Icon(Iconsax.Outline.Information, null, Modifier.size(20.dp), tint = Color.White)
                            }
                            Spacer(Modifier.width(12.dp))
                            Column(Modifier.weight(1f)) {
                                Text("余额充值", color = Color(0xFF1F2937), fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                                Text("通过支付宝/微信给普通余额充值", color = Color(0xFF9CA3AF), fontSize = 12.sp)
                            }
                            Icon(Iconsax.Outline.Information, null, Modifier.size(16.dp), tint = Color(0xFFD1D5DB))
                        }
                    }
                }

                Spacer(Modifier.height(32.dp))
            }

            // Drawn inside the outer Box after the Column, so the dialog layers above the
            // scrolling content. Both confirm and dismiss just clear the flag.
            if (showWalletInfo.value) {
                IosConfirmDialog(
                    title = "钱包余额说明",
                    message = "平台币：仅可在悦听App平台内使用（转账、发红包等），不可提现。\n\n普通余额：可在悦听App平台内使用，也可提现至支付宝或银行卡。\n\n支付时优先扣除平台币。",
                    confirmText = "我已知晓",
                    onConfirm = { showWalletInfo.value = false },
                    onDismiss = { showWalletInfo.value = false },
                )
            }
        }
    }
}

/**
 * Settings key for the first-visit explanation flag read and written by checkInfoDialog.
 */
private const val KEY_WALLET_INFO_SHOWN = "wallet_detail_info_shown"

/** 首次进入钱包明细时自动弹出一次余额说明 */
private fun checkInfoDialog(showWalletInfo: MutableState<Boolean>) {
    // The flag is stored in the same step that opens the dialog, so later visits skip it even if
    // this visit ends without the user confirming.
    if (!SettingsManager.get(KEY_WALLET_INFO_SHOWN, false)) {
        showWalletInfo.value = true
        SettingsManager.put(KEY_WALLET_INFO_SHOWN, true)
    }
}

/**
 * Back-arrow icon for the header's left button, white to sit on the gradient.
 */
@Composable
private fun walletHeaderIconStart() {
    Icon(Iconsax.Outline.ArrowLeft, contentDescription = "返回", tint = Color.White, modifier = Modifier.size(22.dp))
}

/**
 * Info icon for the header's right button that opens the balance explanation.
 */
@Composable
private fun walletHeaderIconEnd() {
    Icon(Iconsax.Outline.Information, contentDescription = "余额说明", tint = Color.White, modifier = Modifier.size(20.dp))
}
