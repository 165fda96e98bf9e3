/*
 * Lays out a friend's tags as rounded grey pills in one horizontally scrolling row, 8dp apart, in
 * list order. An empty list emits nothing, so the surrounding layout reserves no space for it.
 */
package com.telravo.app.features.profile.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 好友资料页的标签行；没有标签时不占位。 */
@Composable
fun FriendProfileTagsSection(
    tags: List<String>,
    modifier: Modifier = Modifier
) {
    if (tags.isEmpty()) return
    // The outer padding is applied before horizontalScroll, so it stays fixed while the tags
    // scroll. The scroll position is kept across recompositions.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Clip comes before background so the fill takes the rounded shape. The padding after it
        // becomes the pill's inner spacing.
        tags.forEach { tag ->
            Text(
                text = tag,
                color = Color(0xFF4B5563),
                fontSize = 12.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFF3F4F6))
                    .padding(horizontal = 10.dp, vertical = 4.dp)
            )
        }
    }
}
