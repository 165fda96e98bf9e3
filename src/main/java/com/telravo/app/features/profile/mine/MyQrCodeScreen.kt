package com.telravo.app.features.profile.mine

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ActionChip(icon: ImageVector, label: String, onClick: () -> Unit) {
    // Clip comes before clickable so the press ripple stays inside the rounded corners. Padding
    // comes after, so the whole padded chip responds to taps.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, contentDescription = label, modifier = Modifier.size(18.dp), tint = Color(0xFF4169E1))
        Spacer(Modifier.width(6.dp))
        // Label and icon use the same colour, and maxLines keeps the chip a single line tall.
        Text(label, color = Color(0xFF4169E1), fontSize = 14.sp, maxLines = 1)
    }
}
