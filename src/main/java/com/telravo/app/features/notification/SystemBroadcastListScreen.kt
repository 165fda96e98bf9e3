package com.telravo.app.features.notification

import androidx.compose.foundation.background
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.core.screen.uniqueScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.model.AnnouncementItem
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme

/**
 * Shows announcements merged from the server's authoritative list and the locally cached
 * broadcasts.
 */
class SystemBroadcastListScreen : Screen {
    /**
     * uniqueScreenKey gives every instance its own key, so pushing this screen twice yields two
     * distinct entries.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow

        val broadcasts by NotificationPollManager.cachedBroadcasts.collectAsState()

        // Null means the remote list has not arrived yet or the request failed.
        var authoritative by remember { mutableStateOf<List<AnnouncementItem>?>(null) }
        // These two flags decide between the spinner and the empty message once the list is empty.
        var localLoaded by remember { mutableStateOf(false) }
        var remoteSettled by remember { mutableStateOf(false) }

        // This effect and the next both run on entry and independently, so the database reload
        // never waits on the network request.
        LaunchedEffect(Unit) {
            NotificationBadgeManager.clearNewsBadge()
            NotificationPollManager.reloadFromDb()
            localLoaded = true
        }

        // On failure the authoritative list stays null and only local broadcasts are shown
        LaunchedEffect(Unit) {
            authoritative = runCatching { AppConfigApi.getAnnouncements() }
                .onFailure {
                    if (AppConfig.App.debug) {
                        println("🟡 [BroadcastList] " + "拉取权威公告列表失败，回退本地广播: ${it.message}")
                    }
                }
                .getOrNull()
            // Set after success or failure alike, so a failed request still ends the spinner.
            remoteSettled = true
        }

        // Recomputed whenever either source changes; a null remote list merges as empty, so local
        // broadcasts still show.
        val list = remember(broadcasts, authoritative) {
            mergeAnnouncements(authoritative.orEmpty(), broadcasts)
        }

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
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(
                    onClick = { AppNavigator.pop() },
                    modifier = Modifier.size(40.dp),
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = SettingsTheme.TopBar.titleText,
                        modifier = Modifier.size(22.dp),
                    )
                }
                Text(
                    text = "荟音公告",
                    modifier = Modifier.weight(1f),
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                )
                // Matches the 40dp back button so the weighted title is centred across the whole
                // row.
                Spacer(modifier = Modifier.width(40.dp))
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(SettingsTheme.TopBar.border)
            )

            // Branch order matters: any data is shown as soon as either source has it, the empty
            // message only after both have finished, and the spinner otherwise.
            when {
                list.isNotEmpty() -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        items(
                            items = list,
                            key = { it.id },
                            contentType = { null }
                        ) { item ->
                            val onClick = remember(item, navigator) {
                                {
                                    // Items with a blank detailUrl are not clickable in effect;
                                    // tapping does nothing.
                                    if (item.detailUrl.isNotBlank()) {
                                        // detailUrl is appended to baseUrl as-is, so it has to be
                                        // a path relative to that base.
                                        val url = AppConfig.Api.baseUrl + item.detailUrl
                                        navigator.push(
                                            NewsNotificationDetailScreen(
                                                detailUrl = url,
                                                title = item.title.ifBlank { "荟音公告" }
                                            )
                                        )
                                    }
                                }
                            }
                            BroadcastCard(item = item, onClick = onClick)
                        }
                    }
                }

                localLoaded && remoteSettled -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = "暂无荟音公告",
                            color = SettingsTheme.Text.secondary,
                            fontSize = 14.sp,
                        )
                    }
                }

                else -> {
                    Box(
                        modifier = Modifier.fillMaxSize(),
                        contentAlignment = Alignment.Center,
                    ) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(28.dp),
                            color = SettingsTheme.Text.secondary,
                            strokeWidth = 2.5.dp,
                        )
                    }
                }
            }
        }
    }
}
