/*
 * Renders the fixed-height footer of a paged list from three flags. An empty list shows nothing at
 * all. Otherwise a 48dp box holds a spinner while more items load, an end-of-list note when
 * nothing remains, or stays blank while more pages exist but none is loading.
 */
package com.telravo.app.features.profile.userposts

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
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

/**
 * 列表底部加载更多：加载中显示转圈，没有更多时显示“没有更多了”；空列表不显示。
 */
@Composable
fun LoadMoreFooter(
    isLoadingMore: Boolean,
    hasMore: Boolean,
    isEmpty: Boolean,
    modifier: Modifier = Modifier,
) {
    // Hiding the footer for an empty list leaves the empty state to the caller's own layout.
    if (isEmpty) return
    // The box keeps its 48dp height even when blank, so the list does not jump when switching
    // between states.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(48.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Loading is checked first, so the spinner shows even if hasMore is already false.
        when {
            isLoadingMore -> CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color(0xFF9CA3AF),
                strokeWidth = 1.5.dp,
            )
            !hasMore -> Text("没有更多了", color = Color(0xFF9CA3AF), fontSize = 12.sp)
            else -> Unit
        }
    }
}
