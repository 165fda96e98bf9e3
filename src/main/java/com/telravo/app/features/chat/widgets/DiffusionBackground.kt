/*
 * Gives a full-size backdrop that takes its single color from the chat theme.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.telravo.app.core.theme.ChatTheme

// 以 [ChatTheme.Background.baseColor] 铺满的纯底色背景
@Composable
fun DiffusionBackground() {
    // Has no content of its own. fillMaxSize only fills bounded parent constraints, so along an
    // unbounded axis the box stays zero-sized.
    Box(modifier = Modifier.fillMaxSize().background(ChatTheme.Background.baseColor))
}
