/*
 * Shows a three-column grid of chat bubble backgrounds and lets the user pick one. The background
 * map is observed from BubbleBackgroundManager, and a refresh is requested once when the screen
 * enters composition. The current bubble id and VIP level are read once from MineApi's cached
 * user, and the chosen id is kept in local state. A tap first checks the VIP requirement, then in
 * a coroutine sends the id with MineApi.editBubble, writes it to the cached user, and only then
 * moves the highlight.
 */
package com.telravo.app.features.profile.settings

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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cafe.adriel.voyager.core.screen.Screen

import com.telravo.app.api.BubbleBackgroundManager
import com.telravo.app.api.MineApi
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.theme.SettingsTheme
import com.telravo.app.core.ui.AppToast

import kotlin.ranges.coerceIn

import kotlinx.coroutines.launch
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import coil3.compose.AsyncImage
import com.telravo.app.api.model.BubbleBackgroundPackage
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.tickCircle

/**
 * 聊天气泡设置界面
 * 以宫格形式展示可用的气泡背景
 */
class BubbleSettingScreen : Screen {

    @Composable
    override fun Content() {
        // Collecting as state recomposes the screen whenever the manager publishes a new map, so
        // results of the refresh below appear without further calls.
        val backgroundsState = BubbleBackgroundManager.backgroundsState.collectAsState()
        
        // Read once per composition lifetime, so later changes to the cached user are not seen
        // here; the bubble id and VIP level below come from this single snapshot.
        val cachedUser = remember { MineApi.getCachedLocalUser() }
        val currentBubbleId = cachedUser?.bubbleId ?: ""
        // A missing user or VIP level counts as 0, and the value is clamped to 0..12, so a stored
        // 15 becomes 12 and a negative value becomes 0.
        val userVipLevel = (cachedUser?.vipLevel ?: 0L).toInt().coerceIn(0, 12)
        
        // Starts from the cached id and afterwards changes only after a successful edit; an empty
        // id highlights the default item instead of any grid entry.
        var selectedBubbleId by remember { mutableStateOf(currentBubbleId) }
        val coroutineScope = rememberCoroutineScope()

        // 首次进入触发一次资源刷新
        LaunchedEffect(Unit) {
            // Keyed on Unit, so this runs on the first composition and not on recompositions;
            // leaving and re-entering the screen starts it again.
            BubbleBackgroundManager.refresh()
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(SettingsTheme.Base.pageBackground),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // 自定义顶栏
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(SettingsTheme.TopBar.background)
                    .statusBarsPadding()
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Pops the navigator without touching the selection, which has already been saved
                // by the time it is shown highlighted.
                IconButton(
                    onClick = {
                        AppNavigator.pop()
                    },
                    modifier = Modifier.size(40.dp)
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = SettingsTheme.TopBar.titleText
                    )
                }
                
                Text(
                    text = "聊天气泡",
                    modifier = Modifier.weight(1f),
                    color = SettingsTheme.TopBar.titleText,
                    fontSize = 17.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center
                )

                // 占位
                Spacer(modifier = Modifier.width(40.dp))
            }
            
            // 顶栏底部分割线
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(SettingsTheme.TopBar.border)
            )

            // 可用列表
            val sortedList = backgroundsState.value.values.toList()

            // An empty map shows the placeholder text instead of the grid, so the default item is
            // not offered until some backgrounds have loaded.
            if (sortedList.isEmpty() && backgroundsState.value.isEmpty()) {
                // 暂无气泡数据
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = "暂无可用气泡背景\n请稍后重试",
                        color = SettingsTheme.Text.secondary,
                        fontSize = 14.sp,
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                // Cells keep the map's iteration order, with the default item always occupying the
                // first cell before the backgrounds.
                LazyVerticalGrid(
                    columns = GridCells.Fixed(3),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // 第一项：默认气泡（还原默认）
                    item {
                        // Tapping while already on the default does nothing; otherwise the empty
                        // id is sent to clear the custom bubble.
                        DefaultBubbleItem(
                            isSelected = selectedBubbleId.isEmpty(),
                            onClick = {
                                if (selectedBubbleId.isNotEmpty()) {
                                    coroutineScope.launch {
                                        try {
                                            // Both calls must finish before the highlight moves;
                                            // if either throws, the exception is swallowed and the
                                            // previous selection stays shown.
                                            MineApi.editBubble("")
                                            MineApi.updateCachedBubbleId("")
                                            selectedBubbleId = ""
                                        } catch (e: Exception) {
                                        }
                                    }
                                }
                            }
                        )
                    }

                    // 其他气泡网格
                    items(sortedList) { bubble ->
                        val isSelected = bubble.id == selectedBubbleId

                        // Tapping the bubble that is already selected sends no request.
                        BubbleGridItem(
                            background = bubble,
                            isSelected = isSelected,
                            onClick = {
                                if (bubble.id != selectedBubbleId) {
                                    // The requirement is clamped to the same 0..12 range as the
                                    // user's level, so a bubble at 20 is compared as 12.
                                    val requiredVipLevel = bubble.vipLevel.coerceIn(0, 12)
                                    // A requirement of 0 is open to everyone. For a bubble needing
                                    // 5 and a user at 3, the toast reads VIP5 and the lambda
                                    // returns before any request is sent.
                                    if (requiredVipLevel > 0 && userVipLevel < requiredVipLevel) {
                                        AppToast.show("该气泡需要VIP${requiredVipLevel}才能使用")
                                        return@BubbleGridItem
                                    }

                                    coroutineScope.launch {
                                        try {
                                            // The server edit runs first and the cache update
                                            // second, so the cached id only changes after the
                                            // server call returns without an exception; any
                                            // failure leaves selectedBubbleId unchanged.
                                            MineApi.editBubble(bubble.id)
                                            MineApi.updateCachedBubbleId(bubble.id)
                                            selectedBubbleId = bubble.id
                                        } catch (e: Exception) {
                                        }
                                    }
                                }
                            }
                        )
                    }
                }
            }
        }
    }
}

/**
 * 默认气泡项
 */
@Composable
private fun DefaultBubbleItem(
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val primaryColor = Color(0xFF6366F1)
    val bgColor = if (isSelected) primaryColor else Color.Transparent
    val borderWidth = if (isSelected) 2.dp else 0.dp

    // This uses the same clip, border and padding layout as BubbleGridItem so the default entry
    // lines up with the other cells.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .border(borderWidth, bgColor, RoundedCornerShape(12.dp))
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF3F4F6)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "默认",
                color = SettingsTheme.Text.secondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            // The badge is drawn after the label so it stays on top when selected, matching the
            // grid items.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(primaryColor),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.tickCircle,
                        contentDescription = "已选中",
                        modifier = Modifier.size(14.dp),
                        tint = Color.White
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "系统默认",
            color = if (isSelected) primaryColor else SettingsTheme.Text.primary,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * 气泡网格项
 */
@Composable
private fun BubbleGridItem(
    background: BubbleBackgroundPackage,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // This single accent colour drives the border, the tick badge and the selected name text, so
    // all three change together.
    val primaryColor = Color(0xFF6366F1)
    val bgColor = if (isSelected) primaryColor else Color.Transparent
    val borderWidth = if (isSelected) 2.dp else 0.dp

    // The clip comes before clickable so the press ripple follows the 12dp rounded corners.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .border(borderWidth, bgColor, RoundedCornerShape(12.dp))
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF3F4F6)),
            contentAlignment = Alignment.Center
        ) {
            // FillBounds stretches the thumbnail to the 80dp box whatever its aspect ratio. The
            // grey box background shows until an image is drawn.
            AsyncImage(
                model = BubbleBackgroundManager.displayPath(background.thumbnailUrl),
                contentDescription = background.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            // The tick badge is declared after the image so the Box draws it on top of the
            // thumbnail, pinned to the top-right corner.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(primaryColor),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.tickCircle,
                        contentDescription = "已选中",
                        modifier = Modifier.size(14.dp),
                        tint = Color.White
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        // The name stays on one line and ends in an ellipsis, so long names don't widen or wrap
        // inside the cell.
        Text(
            text = background.name,
            color = if (isSelected) primaryColor else SettingsTheme.Text.primary,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Levels below 0 count as 0 and show no badge. Levels above 12 display as VIP12, so a
        // vipLevel of 15 reads "VIP12" and -1 shows nothing.
        val coercedVip = background.vipLevel.coerceIn(0, 12)
        if (coercedVip > 0) {
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "VIP$coercedVip",
                color = Color(0xFFF59E0B),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
