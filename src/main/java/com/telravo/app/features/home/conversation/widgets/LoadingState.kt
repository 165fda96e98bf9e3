/*
 * Shows a loading view centred in all available space, with a small purple spinner above a
 * caption. The spinner colour repeats the same hard-coded purple value as the VIP avatar ring. The
 * caption colour comes from the shared AppTheme conversation-list text colour.
 */
package com.telravo.app.features.home.conversation.widgets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.theme.AppTheme

/**
 * 会话列表 - 加载状态
 */
@Composable
fun LoadingState() {
    // Filling the maximum size before centring keeps the spinner in the middle of whatever area
    // the list occupies.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The column centres the spinner and caption horizontally so they line up on one axis.
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            /* 紫色加载指示器 */
            CircularProgressIndicator(
                modifier = Modifier.size(32.dp),
                color = Color(0xFFA855F7),
                strokeWidth = 3.dp,
            )
            // A 12dp gap keeps the caption clear of the 32dp spinner.
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "加载中...",
                color = AppTheme.ConversationList.Text.body,
                fontSize = 14.sp,
            )
        }
    }
}
