/*
 * Renders the login-device page: a top bar with a back button and a centered title, a one-pixel
 * divider, and a body that switches between a spinner, an empty or error message, and a scrollable
 * list of device cards. Content reads three flows (loading, devices and error) from
 * LoginDevicesScreenModel and recomposes whenever any of them emits, so the screen keeps no state
 * of its own. Each list entry goes through DeviceCard, which builds a title, a detail line, an
 * extra line and a time label from a LoginDeviceItem, falling back whenever a field is blank. The
 * current device is marked with CurrentBadge.
 */
package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.model.LoginDeviceItem
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.features.chat.ChatTimeFormatter

/**
 * 登录设备管理页。
 *
 * 展示登录设备记录。
 */
class LoginDevicesScreen : Screen {

    @Composable
    override fun Content() {
        // rememberScreenModel keeps one model instance for this screen across recompositions, so
        // the flows below are not recreated on every redraw.
        val screenModel = rememberScreenModel { LoginDevicesScreenModel() }
        // collectAsState turns each flow into Compose state, so an emission from any of the three
        // re-runs the when branch below.
        val loading by screenModel.loading.collectAsState()
        val devices by screenModel.devices.collectAsState()
        val error by screenModel.error.collectAsState()

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Going back simply calls AppNavigator.pop; nothing is saved or cancelled here
                // first.
                IconButton(
                    onClick = { AppNavigator.pop() },
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(
                        imageVector = Icons.Default.ArrowBack,
                        contentDescription = "返回",
                        tint = SettingsTheme.TopBar.titleText,
                        modifier = Modifier.size(20.dp)
                    )
                }
                Text(
                    "登录设备管理",
                    modifier = Modifier.weight(1f),
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )
                // Balances the back button so the title stays centered
                Spacer(Modifier.width(40.dp))
            }
            // This is the divider line drawn under the top bar.
            Box(
                Modifier.fillMaxWidth().height(1.dp)
                    .background(SettingsTheme.TopBar.border)
            )

            // Branch order matters here. The spinner shows only while loading with nothing to
            // display, so a reload with devices already present keeps the list on screen instead
            // of replacing it. An empty list with loading false falls through to the message
            // branch.
            when {
                loading && devices.isEmpty() -> {
                    // Each branch uses weight(1f) to fill the height left below the top bar and
                    // divider, which is what lets contentAlignment center the spinner vertically.
                    Box(modifier = Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = SettingsTheme.Button.activeBackground,
                            strokeWidth = 2.dp
                        )
                    }
                }

                devices.isEmpty() -> {
                    Column(
                        modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 32.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Text(
                            text = error.ifBlank { "暂无登录设备记录" },
                            color = SettingsTheme.Text.secondary,
                            fontSize = 15.sp
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            text = "从本版本开始，每次登录后这里会显示设备信息",
                            color = SettingsTheme.Text.tertiary,
                            fontSize = 12.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                else -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f),
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The note is the first lazy item, so it scrolls away with the list rather
                        // than staying pinned above it.
                        item {
                            Text(
                                text = "当前后端暂未提供历史设备列表，先展示可识别的本次登录设备。",
                                color = SettingsTheme.Text.primary,
                                fontSize = 12.sp,
                                lineHeight = 18.sp
                            )
                        }
                        // No key is passed, so cards are tracked by their position in the list.
                        items(devices) { device ->
                            DeviceCard(device)
                        }
                    }
                }
            }

        }
    }

    @Composable
    private fun DeviceCard(item: LoginDeviceItem) {
        // The title tries deviceModel first, then platformText, then the fixed fallback. For
        // example, deviceModel "" with platformText "iOS" gives "iOS", and both blank gives
        // "未知设备".
        val title = item.deviceModel.ifBlank { item.platformText.ifBlank { "未知设备" } }
        // Only non-blank parts are added, so no separator is left dangling. For example, osVersion
        // "Android 14" with appVersion "3.2.0" gives "Android 14 · App 3.2.0", and only appVersion
        // gives "App 3.2.0". When both are blank the result is "" and the line is skipped at the
        // check further down.
        val detail = buildList {
            if (item.osVersion.isNotBlank()) add(item.osVersion)
            if (item.appVersion.isNotBlank()) add("App ${item.appVersion}")
        }.joinToString(" · ")
        // Blank entries are filtered out before joining. For example, platformText "Android",
        // loginTypeText "" and ipRegion "Shanghai" give "Android · Shanghai".
        val extra = listOf(item.platformText, item.loginTypeText, item.ipRegion)
            .filter { it.isNotBlank() }
            .joinToString(" · ")
        // A positive millisecond timestamp is formatted through ChatTimeFormatter. A value of 0 or
        // less falls back to the raw lastLoginAt string, which may itself be blank and leave the
        // time column empty.
        val timeText = when {
            item.lastLoginAtMs > 0 -> ChatTimeFormatter.format(item.lastLoginAtMs)
            else -> item.lastLoginAt
        }

        // Modifier order shapes the card. The shadow comes before clip so it is drawn outside the
        // rounded outline instead of being cut off. Clip comes before background so the fill has
        // rounded corners. Padding comes last so it insets the content inside the border.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .shadow(1.dp, RoundedCornerShape(12.dp), spotColor = SettingsTheme.Base.cardShadow)
                .clip(RoundedCornerShape(12.dp))
                .background(SettingsTheme.Base.cardBackground)
                .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp))
                .padding(horizontal = 16.dp, vertical = 14.dp)
        ) {
            Row(verticalAlignment = Alignment.Top) {
                // The weighted column is measured after the unweighted time column, so the time
                // label keeps its full width and long device text wraps within what is left.
                Column(modifier = Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text = title,
                            color = SettingsTheme.Text.primary,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // The badge and its leading gap appear only for the entry flagged
                        // isCurrent.
                        if (item.isCurrent) {
                            Spacer(Modifier.width(8.dp))
                            CurrentBadge()
                        }
                    }
                    if (detail.isNotBlank()) {
                        Spacer(Modifier.height(6.dp))
                        Text(
                            text = detail,
                            color = SettingsTheme.Text.secondary,
                            fontSize = 13.sp
                        )
                    }
                    if (extra.isNotBlank()) {
                        Spacer(Modifier.height(4.dp))
                        Text(
                            text = extra,
                            color = SettingsTheme.Text.tertiary,
                            fontSize = 12.sp
                        )
                    }
                }
                Spacer(Modifier.width(12.dp))
                Column(horizontalAlignment = Alignment.End) {
                    Text(
                        text = timeText,
                        color = SettingsTheme.Text.tertiary,
                        fontSize = 12.sp
                    )
                }
            }
        }
    }

    @Composable
    private fun CurrentBadge() {
        // The chip's fill is activeBackground at 10% alpha, with the label in the same color at
        // full opacity, so it reads as a tinted tag that matches the spinner color.
        Text(
            text = "本机",
            modifier = Modifier
                .clip(RoundedCornerShape(4.dp))
                .background(SettingsTheme.Button.activeBackground.copy(alpha = 0.1f))
                .padding(horizontal = 6.dp, vertical = 2.dp),
            color = SettingsTheme.Button.activeBackground,
            fontSize = 10.sp,
            fontWeight = FontWeight.Medium
        )
    }
}
