package com.telravo.app.features.profile.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// 记录列表底部：加载更多中 / 没有更多。

@Composable
internal fun LoadingMoreFooter() {
    Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator(Modifier.size(18.dp), color = Color(0xFF9CA3AF), strokeWidth = 1.5.dp)
    }
}

@Composable
internal fun NoMoreFooter() {
    Box(Modifier.fillMaxWidth().padding(vertical = 14.dp), contentAlignment = Alignment.Center) {
        Text("没有更多了", color = Color(0xFF9CA3AF), fontSize = 12.sp)
    }
}

@Composable
internal fun LoadMoreIndicator() = LoadingMoreFooter()

@Composable
internal fun EndOfListFooter() = NoMoreFooter()
