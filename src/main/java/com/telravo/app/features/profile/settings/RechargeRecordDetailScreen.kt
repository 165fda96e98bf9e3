/*
 * Loads one recharge order by its order number and shows it as a scrollable page of detail cards.
 * Three remembered states drive the page: a loading flag, an error flag and the fetched order. The
 * effect fills these in, and the `when` block picks a spinner, an error view or the cards.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.WalletApi
import com.telravo.app.api.model.RechargeOrderItem
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme

// ═══════════════════════════════════════════════════════════════
//  RechargeRecordDetailScreen — 充值记录详情
//  接 WalletApi.getRechargeOrderDetail(orderNo, false)
// ═══════════════════════════════════════════════════════════════

class RechargeRecordDetailScreen(private val orderNo: String) : Screen {

    @Composable
    override fun Content() {
        // Stays null until a fetch returns data, so the error branch also covers a page with no
        // order.
        var order by remember { mutableStateOf<RechargeOrderItem?>(null) }
        var isLoading by remember { mutableStateOf(true) }
        var loadError by remember { mutableStateOf(false) }

        // Keyed on `orderNo`, so the fetch runs once when the screen enters composition. It runs
        // again only if the key changes.
        LaunchedEffect(orderNo) {
            // Both flags are reset before the call, so a rerun starts from the spinner rather than
            // a stale error.
            isLoading = true
            loadError = false
            val data = WalletApi.getRechargeOrderDetail(orderNo, false)
            // A null result counts as a failure. `order` is left untouched, so any earlier data is
            // kept.
            if (data != null) {
                order = data
            } else {
                loadError = true
            }
            // Cleared only after `order` or `loadError` is set, so the `when` never sees loading
            // done with neither outcome recorded.
            isLoading = false
        }

        Box(
            Modifier.fillMaxSize().background(SettingsTheme.Base.pageBackground),
            contentAlignment = Alignment.TopStart
        ) {
            // Branches are checked in order, so the spinner wins while loading even if an older
            // order is held.
            when {
                isLoading -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(36.dp),
                        color = Color(0xFF4A8FEF)
                    )
                }
                // 重试：关闭当前页并重新打开本页
                loadError || order == null -> ErrorState { AppNavigator.pop(); AppNavigator.push(RechargeRecordDetailScreen(orderNo)) }
                else -> {
                    // Cannot be null here, because the branch above catches a null order.
                    val data = order!!
                    Column(
                        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
                        Arrangement.Top,
                        Alignment.Start
                    ) {
                        // The header, order info and recharge detail cards all read the same
                        // order. The spacers give 20, 12 and 28 dp gaps.
                        DetailHeader(data)
                        Spacer(Modifier.height(20.dp))
                        OrderInfoCard(data)
                        Spacer(Modifier.height(12.dp))
                        RechargeDetailCard(data)
                        Spacer(Modifier.height(28.dp))
                    }
                }
            }
        }
    }
}
