package com.telravo.app.features.chat.readonly

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Fills the available area and centres the spinner and caption as one group.
 */
@Composable
internal fun LoadingHint() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = Color(0xFF6366F1),
                strokeWidth = 2.5.dp
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "正在加载消息上下文…",
                color = Color(0xFF8A8A8E),
                fontSize = 13.sp
            )
        }
    }
}

/**
 * Uses the same full-area centring as LoadingHint, with text only.
 */
@Composable
internal fun EmptyHint() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "未找到该消息的上下文",
            color = Color(0xFF8A8A8E),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

@Composable
internal fun LoadingStrip(alignment: Alignment) {
    // Fills the whole parent so that the alignment argument decides which edge or corner the strip
    // sits at.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = alignment
    ) {
        // Full width plus 6dp vertical padding makes a band 30dp tall (18 + 6 + 6), with the
        // spinner centred horizontally inside it.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(PaddingValues(vertical = 6.dp)),
            contentAlignment = Alignment.Center
        ) {
            // Smaller and thinner than the 28dp spinner in LoadingHint, to fit inside the strip.
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color(0xFF6366F1),
                strokeWidth = 2.dp
            )
        }
    }
}
