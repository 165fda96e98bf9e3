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
import com.telravo.app.api.model.GiftRecordItem
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.theme.SettingsTheme
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.core.navigation.AppNavigator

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
                // On failure, allRecords is emptied so records from an earlier filter are not
                // shown, and the spinner is cleared.
                allRecords = emptyList()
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

/** 顶部汇总：当前 Tab 的条数与礼物价值合计 */
@Composable
private fun GiftRecordHeader(selectedTab: Int, count: Int, total: Int) {
    Column(
        Modifier.fillMaxWidth().background(Color(0xFF4A8FEF)).statusBarsPadding().padding(start = 4.dp, end = 16.dp, bottom = 20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { AppNavigator.pop() }) { Text("←", color = Color.White, fontSize = 20.sp) }
            Text("礼物记录", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }
        Row(Modifier.fillMaxWidth().padding(start = 12.dp, top = 8.dp)) {
            Column(Modifier.weight(1f)) {
                Text(if (selectedTab == 0) "收到礼物" else "送出礼物", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                Text("$count 个", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
            Column(Modifier.weight(1f)) {
                Text("礼物价值", color = Color.White.copy(alpha = 0.85f), fontSize = 12.sp)
                Text("$total 金币", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/** 收到 / 送出 切换 */
@Composable
private fun GiftRecordTabRow(selectedTab: Int, onSelect: (Int) -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(10.dp)).background(Color(0xFFEFF2F7)).padding(3.dp)
    ) {
        listOf("收到", "送出").forEachIndexed { i, label ->
            Box(
                Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).background(if (i == selectedTab) Color.White else Color.Transparent)
                    .clickable { onSelect(i) }.padding(vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = if (i == selectedTab) Color(0xFF1F2937) else Color(0xFF6B7280), fontSize = 14.sp)
            }
        }
    }
}

/** 时间筛选：起止时间（yyyy-MM-dd）+ 查询 / 清除 */
@Composable
private fun TimeFilterPanel(
    startTime: String,
    endTime: String,
    onStartChange: (String) -> Unit,
    onEndChange: (String) -> Unit,
    onConfirm: () -> Unit,
    onClear: () -> Unit,
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(startTime, onStartChange, Modifier.weight(1f), singleLine = true, placeholder = { Text("开始日期", fontSize = 12.sp) })
        Text(" - ", color = Color(0xFF9CA3AF))
        OutlinedTextField(endTime, onEndChange, Modifier.weight(1f), singleLine = true, placeholder = { Text("结束日期", fontSize = 12.sp) })
        TextButton(onClick = onConfirm) { Text("查询") }
        if (startTime.isNotBlank() || endTime.isNotBlank()) TextButton(onClick = onClear) { Text("清除") }
    }
}

@Composable
private fun EmptyState(isSent: Boolean, hasFilter: Boolean) {
    Box(Modifier.fillMaxWidth().padding(vertical = 80.dp), contentAlignment = Alignment.Center) {
        Text(
            when {
                hasFilter -> "该时间段内没有记录"
                isSent -> "还没有送出过礼物"
                else -> "还没有收到礼物"
            },
            color = Color(0xFF9CA3AF),
            fontSize = 14.sp,
        )
    }
}

/** 一条礼物记录：对方头像与昵称、礼物名、价值（金币，按兑换比例折合元）、时间 */
@Composable
private fun GiftRecordCard(record: GiftRecord, exchangeRateFen: Int) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AsyncImage(model = record.userIcon, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(40.dp).clip(CircleShape).background(Color(0xFFE5E7EB)))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(record.userName, color = Color(0xFF1F2937), fontSize = 14.sp, fontWeight = FontWeight.Medium, maxLines = 1)
            Text("${if (record.isSent) "送出" else "收到"} ${record.giftName}", color = Color(0xFF6B7280), fontSize = 12.sp)
            Text(record.timestamp, color = Color(0xFF9CA3AF), fontSize = 11.sp)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text("${record.giftValue} 金币", color = Color(0xFFF59E0B), fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            // exchangeRateFen 是 1 金币折合的分数
            Text("≈¥${formatYuanAmount(record.giftValue * exchangeRateFen / 100.0)}", color = Color(0xFF9CA3AF), fontSize = 11.sp, textAlign = TextAlign.End)
        }
    }
}

// 按当前用户区分送出 / 收到；记录里的用户取对方的昵称与头像
private fun GiftRecordItem.toGiftRecord(currentUserId: String): GiftRecord {
    val sent = senderId == currentUserId
    return GiftRecord(
        id = id,
        userName = if (sent) receiverNickname else senderNickname,
        userIcon = if (sent) receiverAvatar else senderAvatar,
        giftName = giftName,
        giftValue = giftValue,
        timestamp = createTime,
        isSent = sent,
    )
}
