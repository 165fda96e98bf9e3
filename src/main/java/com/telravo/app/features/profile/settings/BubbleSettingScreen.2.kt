package com.telravo.app.features.profile.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil3.compose.AsyncImage

import com.telravo.app.api.BubbleBackgroundManager
import com.telravo.app.api.model.BubbleBackgroundPackage
import com.telravo.app.core.theme.SettingsTheme

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.tickCircle

/**
 * 默认气泡项
 */
@Composable
private fun DefaultBubbleItem(
    isSelected: Boolean,
    onClick: () -> Unit
) {
    val primaryColor = Color(0xFF6366F1)
    val bgColor = if (isSelected) primaryColor else Color.Transparent
    val borderWidth = if (isSelected) 2.dp else 0.dp

    // This uses the same clip, border and padding layout as BubbleGridItem so the default entry
    // lines up with the other cells.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .border(borderWidth, bgColor, RoundedCornerShape(12.dp))
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF3F4F6)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "默认",
                color = SettingsTheme.Text.secondary,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium
            )
            // The badge is drawn after the label so it stays on top when selected, matching the
            // grid items.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(primaryColor),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.tickCircle,
                        contentDescription = "已选中",
                        modifier = Modifier.size(14.dp),
                        tint = Color.White
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        Text(
            text = "系统默认",
            color = if (isSelected) primaryColor else SettingsTheme.Text.primary,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

/**
 * 气泡网格项
 */
@Composable
private fun BubbleGridItem(
    background: BubbleBackgroundPackage,
    isSelected: Boolean,
    onClick: () -> Unit
) {
    // This single accent colour drives the border, the tick badge and the selected name text, so
    // all three change together.
    val primaryColor = Color(0xFF6366F1)
    val bgColor = if (isSelected) primaryColor else Color.Transparent
    val borderWidth = if (isSelected) 2.dp else 0.dp

    // The clip comes before clickable so the press ripple follows the 12dp rounded corners.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .border(borderWidth, bgColor, RoundedCornerShape(12.dp))
            .padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(80.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(Color(0xFFF3F4F6)),
            contentAlignment = Alignment.Center
        ) {
            // FillBounds stretches the thumbnail to the 80dp box whatever its aspect ratio. The
            // grey box background shows until an image is drawn.
            AsyncImage(
                model = BubbleBackgroundManager.displayPath(background.thumbnailUrl),
                contentDescription = background.name,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.FillBounds
            )
            // The tick badge is declared after the image so the Box draws it on top of the
            // thumbnail, pinned to the top-right corner.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(4.dp)
                        .size(22.dp)
                        .clip(CircleShape)
                        .background(primaryColor),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.tickCircle,
                        contentDescription = "已选中",
                        modifier = Modifier.size(14.dp),
                        tint = Color.White
                    )
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp))
        // The name stays on one line and ends in an ellipsis, so long names don't widen or wrap
        // inside the cell.
        Text(
            text = background.name,
            color = if (isSelected) primaryColor else SettingsTheme.Text.primary,
            fontSize = 12.sp,
            fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
            textAlign = TextAlign.Center,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
        // Levels below 0 count as 0 and show no badge. Levels above 12 display as VIP12, so a
        // vipLevel of 15 reads "VIP12" and -1 shows nothing.
        val coercedVip = background.vipLevel.coerceIn(0, 12)
        if (coercedVip > 0) {
            Spacer(modifier = Modifier.height(2.dp))
            Text(
                text = "VIP$coercedVip",
                color = Color(0xFFF59E0B),
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
