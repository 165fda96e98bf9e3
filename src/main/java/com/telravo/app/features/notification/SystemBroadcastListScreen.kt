/*
 * Shows a scrollable list of announcements that merges a server-fetched list with broadcasts the
 * notification poller caches locally. On entry the screen clears the news badge and reloads the
 * local cache, and a separate effect requests the server list; each flips a flag when it finishes.
 * The merged list is rebuilt whenever either source changes. It is deduplicated by trimmed title,
 * with server entries taking precedence, and sorted newest first by a key parsed from the
 * timestamp text. Tapping a card opens a detail screen. A spinner shows until content exists, and
 * the empty message appears only once both loads have finished.
 */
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
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil3.compose.AsyncImage
import com.telravo.app.features.chat.ChatTimeFormatter

class SystemBroadcastListScreen : Screen {
    /**
     * uniqueScreenKey gives every instance its own key, so pushing this screen twice does not
     * produce two entries with the same key in the navigator stack.
     */
    override val key: ScreenKey = uniqueScreenKey

    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow

        // Emits the poller's in-memory broadcast list, so the merged list below updates live when
        // the poller or reloadFromDb replaces it.
        val broadcasts by NotificationPollManager.cachedBroadcasts.collectAsState()

        // Null means the server list has not arrived or the request failed. Either way, orEmpty()
        // below makes the merge fall back to local broadcasts alone.
        var authoritative by remember { mutableStateOf<List<AnnouncementItem>?>(null) }
        // These two flags only decide between the spinner and the empty message. A non-empty list
        // is shown regardless of them.
        var localLoaded by remember { mutableStateOf(false) }
        var remoteSettled by remember { mutableStateOf(false) }

        // Runs once when the screen enters composition. localLoaded is set only after reloadFromDb
        // returns, so the empty message cannot flash before the local cache has been read.
        LaunchedEffect(Unit) {
            NotificationBadgeManager.clearNewsBadge()
            NotificationPollManager.reloadFromDb()
            localLoaded = true
        }

        // On failure the authoritative list stays null and only local broadcasts are shown
        LaunchedEffect(Unit) {
            // runCatching turns any thrown error into a failure result, and getOrNull then yields
            // null instead of propagating it.
            authoritative = runCatching { AppConfigApi.getAnnouncements() }
                .onFailure {
                    if (AppConfig.App.debug) {
                        println("🟡 [BroadcastList] " + "拉取权威公告列表失败，回退本地广播: ${it.message}")
                    }
                }
                .getOrNull()
            // Set on success and on failure alike, so a failed request still lets the empty state
            // appear instead of an endless spinner.
            remoteSettled = true
        }

        // Keyed on both sources, so the merge and sort rerun only when the cached broadcasts or
        // the server result change, not on every recomposition.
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
                // Back uses the app-wide AppNavigator, while card taps push through the local
                // Voyager navigator.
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
                // Matches the 40 dp back button so the weighted title stays visually centred in
                // the row.
                Spacer(modifier = Modifier.width(40.dp))
            }
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(SettingsTheme.TopBar.border)
            )

            // The branch order matters. Data wins even while a load is still running; the empty
            // text needs both loads finished; anything else shows the spinner.
            when {
                list.isNotEmpty() -> {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(12.dp),
                    ) {
                        // LazyColumn keys must be unique. Local items get a "poll_" prefix in
                        // mergeAnnouncements so their ids are kept apart from server ids.
                        items(
                            items = list,
                            key = { it.id },
                            contentType = { null }
                        ) { item ->
                            val onClick = remember(item, navigator) {
                                {
                                    // With a blank detailUrl the card stays clickable, but a tap
                                    // does nothing.
                                    if (item.detailUrl.isNotBlank()) {
                                        // Plain concatenation with no slash handling, so detailUrl
                                        // is expected to be a path relative to the base URL, for
                                        // example "/news/5" appended to the base.
                                        val url = AppConfig.Api.baseUrl + item.detailUrl
                                        navigator.push(
                                            NewsNotificationDetailScreen(
                                                url = url,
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

// Server announcements win; local poll notifications are added only when their title is new.
private fun mergeAnnouncements(
    authoritative: List<AnnouncementItem>,
    local: List<PollNotification>
): List<AnnouncementDisplayItem> {
    // seenTitles holds trimmed titles, so " Notice" and "Notice" count as the same announcement.
    val combined = mutableListOf<AnnouncementDisplayItem>()
    val seenTitles = mutableSetOf<String>()

    // Server items are added unconditionally. A server title is recorded only after its own item
    // is added, so two server items with the same title both stay.
    authoritative.forEach { item ->
        val title = item.title.trim()
        // Items whose title is blank after trimming are dropped from both sources, so no card is
        // ever built without a title.
        if (title.isEmpty()) return@forEach
        combined += AnnouncementDisplayItem(
            id = item.id,
            title = item.title,
            subtitle = item.summary,
            cover = item.coverImage,
            detailUrl = item.detailUrl,
            timeText = item.createTime,
            sortKey = parseTimeSortKey(item.createTime)
        )
        seenTitles += title
    }

    local.forEach { notification ->
        val payload = notification.payload ?: return@forEach
        val title = payload.title.trim()
        // add returns false when the title is already present, so this one call both tests and
        // records it. Later local duplicates are dropped and the first occurrence is kept.
        if (title.isEmpty() || !seenTitles.add(title)) return@forEach
        combined += AnnouncementDisplayItem(
            id = "poll_${payload.id}",
            title = payload.title,
            subtitle = payload.subtitle,
            cover = payload.cover,
            detailUrl = payload.detailUrl,
            timeText = formatBroadcastTime(notification.createdAt),
            sortKey = parseTimeSortKey(notification.createdAt)
        )
    }

    // The sort is stable, so items with equal keys keep their insertion order, server before
    // local. Unparseable times get key 0 and sink to the bottom.
    return combined.sortedByDescending { it.sortKey }
}

/**
 * Returns 0 for blank or malformed input, which places such items last in the descending sort.
 */
private fun parseTimeSortKey(raw: String): Long {
    if (raw.isBlank()) return 0L
    // Turns an ISO-style "yyyy-MM-ddTHH:mm:ss.fffZ" into "yyyy-MM-dd HH:mm:ss". It drops
    // fractional seconds, a trailing Z and anything after "+"; the offset is discarded, not
    // applied.
    val normalized = raw.replace("T", " ")
        .substringBefore(".")
        .substringBefore("Z")
        .substringBefore("+")
        .trim()
    val dateParts = normalized.split(" ")
    // Requires a date and a time separated by a space or T, each with at least three numeric
    // fields. Any missing or non-numeric field returns 0.
    if (dateParts.size < 2) return 0L
    val datePart = dateParts[0]
    val timePart = dateParts[1]
    val date = datePart.split("-")
    val time = timePart.split(":")
    if (date.size < 3 || time.size < 3) return 0L
    val year = date[0].toIntOrNull() ?: return 0L
    val month = date[1].toIntOrNull() ?: return 0L
    val day = date[2].toIntOrNull() ?: return 0L
    val hour = time[0].toIntOrNull() ?: return 0L
    val minute = time[1].toIntOrNull() ?: return 0L
    val second = time[2].toIntOrNull() ?: return 0L
    return epochMillis(year, month, day, hour, minute, second)
}

/**
 * Absolute http or https URLs pass through unchanged. Anything else is treated as a path and
 * prefixed with the API base URL.
 */
private fun resolveImageUrl(raw: String): String {
    if (raw.isBlank()) return ""
    return if (raw.startsWith("http://") || raw.startsWith("https://")) raw else "${AppConfig.Api.baseUrl}$raw"
}

@Composable
private fun BroadcastCard(
    item: AnnouncementDisplayItem,
    onClick: () -> Unit
) {
    // Renders nothing for a blank title, matching the filter in mergeAnnouncements.
    if (item.title.isBlank()) return
    // Shadow is applied before clip so it is drawn outside the rounded outline. clickable comes
    // after clip, so the ripple is confined to the rounded card.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .then(
                Modifier
                    .shadow(
                        elevation = 1.dp,
                        shape = RoundedCornerShape(12.dp),
                        spotColor = SettingsTheme.Base.cardShadow
                    )
                    .clip(RoundedCornerShape(12.dp))
                    .background(SettingsTheme.Base.cardBackground)
                    .border(1.dp, SettingsTheme.Base.cardBorder, RoundedCornerShape(12.dp))
                    .clickable { onClick() }
            )
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            if (item.cover.isNotBlank()) {
                // The cover is cropped to a 16:9 box. The light grey background fills that box
                // while the image loads or if it fails.
                AsyncImage(
                    model = resolveImageUrl(item.cover),
                    contentDescription = item.title,
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(16f / 9f)
                        .clip(RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp))
                        .background(Color(0xFFF0F0F0)),
                    contentScale = ContentScale.Crop
                )
            }
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = item.title.ifBlank { "荟音公告" },
                    color = SettingsTheme.Text.primary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                // The subtitle and its 6 dp gap are omitted together when the subtitle is blank,
                // so no empty space is left between title and time.
                if (item.subtitle.isNotBlank()) {
                    Spacer(modifier = Modifier.height(6.dp))
                    Text(
                        text = item.subtitle,
                        color = SettingsTheme.Text.secondary,
                        fontSize = 13.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = item.timeText,
                    color = SettingsTheme.Text.tertiary,
                    fontSize = 12.sp
                )
            }
        }
    }
}

/**
 * Used only for local broadcasts. Server items display their createTime text as received.
 */
private fun formatBroadcastTime(isoTime: String): String {
    if (isoTime.isBlank()) return ""
    return try {
        // Parsing mirrors parseTimeSortKey. Any unparseable field, a blank formatter result or a
        // thrown exception falls back to the first 16 characters of the raw text.
        val normalized = isoTime.replace("T", " ")
            .substringBefore(".")
            .substringBefore("Z")
            .substringBefore("+")
            .trim()
        val parts = normalized.split(" ")
        if (parts.size < 2) return isoTime.take(16)
        val datePart = parts[0]
        val timePart = parts[1]
        val date = datePart.split("-")
        val time = timePart.split(":")
        if (date.size < 3 || time.size < 3) return isoTime.take(16)
        val year = date[0].toIntOrNull() ?: return isoTime.take(16)
        val month = date[1].toIntOrNull() ?: return isoTime.take(16)
        val day = date[2].toIntOrNull() ?: return isoTime.take(16)
        val hour = time[0].toIntOrNull() ?: return isoTime.take(16)
        val minute = time[1].toIntOrNull() ?: return isoTime.take(16)
        val second = time[2].toIntOrNull() ?: return isoTime.take(16)
        // The formatter receives the zone-less millisecond value from epochMillis, the same value
        // used for sorting.
        ChatTimeFormatter.format(epochMillis(year, month, day, hour, minute, second)).ifBlank {
            isoTime.take(16)
        }
    } catch (e: Exception) {
        isoTime.take(16)
    }
}

// Converts the date/time fields to milliseconds since 1970-01-01 00:00:00 without a time zone.
private fun epochMillis(
    year: Int,
    month: Int,
    day: Int,
    hour: Int,
    minute: Int,
    second: Int
): Long {
    // Counts whole days before the given date. For example, year 1972, month 3, day 1 gives
    // 365+365 for 1970–1971, plus 31+29 for January and February of leap year 1972, plus 0,
    // totalling 790 days.
    var days = 0L
    for (y in 1970 until year) {
        days += if (isLeapYear(y)) 366L else 365L
    }
    val monthDays = if (isLeapYear(year)) {
        intArrayOf(31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    } else {
        intArrayOf(31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31)
    }
    // Month 1 adds nothing. Month m adds the lengths of the months before it, taken from the table
    // for that year's leap status.
    for (m in 1 until month) {
        days += monthDays[m - 1]
    }
    days += (day - 1).toLong()
    // Continuing the example at 00:00:00: 790 days × 86,400 s × 1000 gives 68,256,000,000 ms.
    return (((days * 24 + hour) * 60 + minute) * 60 + second) * 1000
}

/**
 * Gregorian rule: divisible by 4 but not by 100, unless divisible by 400. So 1900 is not a leap
 * year and 2000 is.
 */
private fun isLeapYear(year: Int): Boolean = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0
