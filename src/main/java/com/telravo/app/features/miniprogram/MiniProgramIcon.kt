/*
 * Draws a mini program's icon inside a box of the given size, clipped to the given shape and
 * filled with the entry's background colour. A non-blank icon URL is loaded with Coil's
 * AsyncImage; otherwise the entry's vector icon is drawn, tinted and centred.
 */
package com.telravo.app.features.miniprogram

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import coil3.compose.AsyncImage

/**
 * 小程序图标：[MiniProgramEntry.iconUrl] 非空白时走 Coil AsyncImage 加载自定义图；
 * 否则用 [MiniProgramEntry.icon] 矢量图标。
 */
@Composable
fun MiniProgramIcon(
    entry: MiniProgramEntry,
    size: Dp,
    shape: Shape,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .size(size)
            .clip(shape)
            .background(entry.iconBg),
        contentAlignment = Alignment.Center,
    ) {
        // URLs made only of whitespace count as blank, so they fall back to the vector icon and no
        // load is started.
        if (entry.iconUrl.isNotBlank()) {
            // Crop scales the image to cover the whole clipped box and cuts off any overflow, so
            // no background bands show at the edges.
            AsyncImage(
                model = entry.iconUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The vector is drawn at 48% of the box, so a 40dp size gives a 19.2dp icon and the
            // background shows around it as padding.
            Icon(
                imageVector = entry.icon,
                contentDescription = null,
                modifier = Modifier.size(size * 0.48f),
                tint = entry.iconTint,
            )
        }
    }
}
