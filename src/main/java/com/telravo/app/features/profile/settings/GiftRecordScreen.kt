/*
 * Shows the current user's gift records in a received tab and a sent tab, with an optional time
 * range filter. All state lives in Content. A LaunchedEffect keyed on refreshKey loads the coin
 * exchange rate and then the records. Confirming or clearing the time filter increments
 * refreshKey, which restarts that effect and reloads from the API. Switching tabs only re-filters
 * the list already loaded.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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

import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.GiftApi
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.theme.SettingsTheme

class GiftRecordScreen : Screen {

    @Composable
    override fun Content() {
        var selectedTab by remember { mutableStateOf(0) }   // 0=收到(received), 1=送出(sent)
        // A blank start or end time means that bound is not sent to the API. Typing a time does
        // not reload the list; only onConfirm or onClear starts a new load.
        var startTime by remember { mutableStateOf("") }
        var endTime by remember { mutableStateOf("") }
        // Exists only as the LaunchedEffect key, so each increment cancels any running load and
        // starts a new one.
        var refreshKey by remember { mutableStateOf(0) }
        var allRecords by remember { mutableStateOf<List<GiftRecord>>(emptyList()) }
        var isLoading by remember { mutableStateOf(true) }
        // Keeps this initial value of 100, or the last loaded value, whenever the exchange-rate
        // request fails.
        var exchangeRateFen by remember { mutableStateOf(100) }
        // Read once per composition lifetime and passed to every record conversion, so records are
        // classified against this id.
        val currentUserId = remember { AccountManager.getCurrentServerUserId() }

        // 加载数据
        LaunchedEffect(refreshKey) {
            // Set at the start of every run, so the spinner replaces the old list while a reload
            // is in progress.
            isLoading = true
            // 获取兑换比例
            try {
                // A failure here is swallowed on purpose, so the record request below still runs.
                val rate = AppConfigApi.getCoinExchangeRate(false)
                exchangeRateFen = rate.exchangeRate
            } catch (_: Exception) {
            }
            // 获取礼物记录
            try {
                // takeIf turns blank strings into null, so an empty filter sends no bound.
                val records = GiftApi.records(
                    startTime = startTime.takeIf { it.isNotBlank() },
                    endTime = endTime.takeIf { it.isNotBlank() },
                    false
                )
                allRecords = records.map { it.toGiftRecord(currentUserId) }
                isLoading = false
            } catch (_: Exception) {
                // On failure, allRecords keeps its previous contents and only the spinner is
                // cleared.
                isLoading = false
            }
        }

        // Tab 过滤：0=收到 1=送出
        val displayed = if (selectedTab == 0) allRecords.filter { !it.isSent }
        else allRecords.filter { it.isSent }

        val countText = displayed.size
        // Adds up the visible tab's gift values after converting each one with toInt. For example,
        // values 3 and 5 give 8.
        val earnedText = displayed.sumOf { it.giftValue.toInt() }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // ── Header ──
                GiftRecordHeader(selectedTab, countText, earnedText)

                // ── Segmented Control ──
                GiftRecordTabRow(selectedTab) { selectedTab = it }

                // ── 时间筛选面板 ──
                TimeFilterPanel(
                    startTime = startTime,
                    endTime = endTime,
                    onStartChange = { startTime = it },
                    onEndChange = { endTime = it },
                    onConfirm = { refreshKey++ },
                    onClear = { startTime = ""; endTime = ""; refreshKey++ }
                )

                // ── 记录列表 ──
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .verticalScroll(rememberScrollState())
                ) {
                    Spacer(modifier = Modifier.height(8.dp))

                    // Loading is checked before emptiness, so an empty result is never shown
                    // during a reload.
                    if (isLoading) {
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 80.dp),
                            contentAlignment = Alignment.Center
                        ) {
                            CircularProgressIndicator(
                                modifier = Modifier.size(32.dp),
                                color = Color(0xFF4A8FEF)
                            )
                        }
                    } else if (displayed.isEmpty()) {
                        // Passes whether the sent tab is active and whether either time bound is
                        // set, so the empty message can reflect the tab and the active filter.
                        EmptyState(selectedTab == 1, startTime.isNotBlank() || endTime.isNotBlank())
                    } else {
                        Column(
                            modifier = Modifier.padding(horizontal = 16.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            // Every card gets the same exchangeRateFen, so a rate that loads later
                            // updates all cards at once.
                            displayed.forEach { record ->
                                GiftRecordCard(record, exchangeRateFen)
                            }
                        }
                    }

                    Spacer(modifier = Modifier.height(28.dp))
                }
            }
        }
    }
}
