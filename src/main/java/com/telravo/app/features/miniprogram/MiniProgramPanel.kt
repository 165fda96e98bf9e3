/*
 * Renders the pull-down mini-program panel and the launch splash. The panel collects the
 * mini-program config as state, so a new config recomposes it. The mall switch is read from cached
 * settings on each recomposition. Both values, plus merchantNoticeVisible, feed the full list and
 * the recent list. Both grids share one open callback, which closes the panel, records the entry
 * as recently used and then opens it. MiniProgramSplash is driven only by the progress value its
 * caller passes in.
 */
package com.telravo.app.features.miniprogram

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.MiniProgramApi

/**
 * 消息页下拉出的小程序面板：「最近使用」与「全部小程序」两组图标，点击后收起面板并打开小程序。
 */
@Composable
fun MiniProgramPanel(merchantNoticeVisible: Boolean, open: Boolean, onClose: () -> Unit) {
    val config by MiniProgramApi.config.collectAsState()
    val mallEnabled = AppConfigApi.cachedSystemSettings.mallSwitch
    val all = resolveMiniPrograms(config, mallEnabled, merchantNoticeVisible)
    val recent = MiniProgramRecent.entries(config, mallEnabled, merchantNoticeVisible)
    // onClose runs first, so the panel starts collapsing before the mini program opens. touch
    // records the id so the entry can appear under recent use on a later open.
    val onOpen: (MiniProgramEntry) -> Unit = { entry ->
        onClose()
        MiniProgramRecent.touch(entry.id)
        openMiniProgram(entry)
    }
    Column(Modifier.fillMaxSize().background(Color(0xFF1F2937)).statusBarsPadding().padding(16.dp)) {
        // The recent section and its trailing gap appear only when at least one recent entry
        // resolves. The full list is shown even when it is empty.
        if (recent.isNotEmpty()) {
            PanelTitle("最近使用")
            PanelGrid(recent, onOpen)
            Spacer(Modifier.height(16.dp))
        }
        PanelTitle("全部小程序")
        PanelGrid(all, onOpen)
    }
}

@Composable
private fun PanelTitle(text: String) {
    Text(text, color = Color(0xB3FFFFFF), fontSize = 13.sp, modifier = Modifier.padding(bottom = 10.dp))
}

@Composable
private fun PanelGrid(entries: List<MiniProgramEntry>, onOpen: (MiniProgramEntry) -> Unit) {
    // Four fixed columns with user scrolling turned off. Entry ids are the item keys, so a list
    // must not hold the same id twice, because lazy layouts reject duplicate keys.
    LazyVerticalGrid(
        columns = GridCells.Fixed(4),
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        userScrollEnabled = false,
    ) {
        items(entries, key = { it.id }) { entry ->
            Column(Modifier.clickable { onOpen(entry) }, horizontalAlignment = Alignment.CenterHorizontally) {
                MiniProgramIcon(entry, 48.dp, RoundedCornerShape(14.dp))
                Spacer(Modifier.height(6.dp))
                // Names are cut to one line with an ellipsis, so every cell keeps the same text
                // height.
                Text(entry.name, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/** 小程序启动页：居中的图标与名称，[progress] 从 0 到 1 时放大淡入 */
@Composable
fun MiniProgramSplash(entry: MiniProgramEntry, progress: Float) {
    // progress is eased over 300 ms rather than applied directly, so a jump from 0 to 1 still
    // fades in smoothly.
    val p by animateFloatAsState(progress, tween(300), label = "splash")
    Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
        // Alpha follows p and scale runs from 0.8 to 1.0. At p = 0 the content is invisible at 80%
        // size, at p = 0.5 it is half opaque at 0.9, and at p = 1 it is fully shown at full size.
        Column(Modifier.alpha(p).scale(0.8f + 0.2f * p), horizontalAlignment = Alignment.CenterHorizontally) {
            MiniProgramIcon(entry, 72.dp, RoundedCornerShape(20.dp))
            Spacer(Modifier.height(12.dp))
            Text(entry.name, color = Color(0xFF1A1A1A), fontSize = 16.sp, fontWeight = FontWeight.Medium)
        }
    }
}
