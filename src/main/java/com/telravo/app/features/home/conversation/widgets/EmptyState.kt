/*
 * Fills all available space with an empty box, giving the list a blank area when it has nothing to
 * show.
 */
package com.telravo.app.features.home.conversation.widgets

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * 会话列表 - 空状态
 */
@Composable
fun EmptyState() {
    Box(
        modifier = Modifier.fillMaxSize(),
    )
}
