/*
 * Draws the chip at a given index of the favorites type filter from (type, label) pairs. The chip
 * whose type equals selectedType is blue with white semibold text. A click passes the chip's type
 * to onTypeSelected through a FavoriteTypeTabClick. That handler is remembered per callback and
 * type, so the click object keeps its identity across recompositions.
 */
package com.telravo.app.features.profile.favorites

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Renders one (type, label) tab chip of the favorites type filter
class FavoriteTypeTabsItem(val items: List<Pair<String, String>>, val selectedType: String, val onTypeSelected: (String) -> Unit) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must lie within items, or items[index] throws.
        val (type, label) = items[index]
        val isSelected = selectedType == type
        // Modifier order matters: clip before background rounds the fill to 16dp corners, and
        // padding after clickable keeps the padding inside the touch area.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(color = if (isSelected) Color(0xFF3B82F6) else Color(0xFFF3F4F6))
                .clickable(onClick = remember(onTypeSelected, type) { FavoriteTypeTabClick(onTypeSelected, type) })
                .padding(horizontal = 12.dp, vertical = 4.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            Text(
                text = label,
                color = if (isSelected) Color.White else Color(0xFF6B7280),
                fontSize = 12.sp,
                fontWeight = if (isSelected) FontWeight.SemiBold else FontWeight.Normal,
            )
        }
    }
}
