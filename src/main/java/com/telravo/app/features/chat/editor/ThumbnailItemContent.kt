/*
 * Draws one 48dp square thumbnail for a lazy list of photo and video items. It marks the item at
 * the current index with a thicker accent border and reports taps by index. The class holds the
 * item list, the selected index and the tap callback. The list calls invoke once per item with
 * that item's index.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import coil3.compose.AsyncImage

import com.telravo.app.features.chat.widgets.picker.MediaType
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.chat.widgets.wxpicker.WxColors

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.play

internal class ThumbnailItemContent(
    private val items: List<PhotoItem>,
    private val currentIndex: Int,
    private val onSelect: (Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws if index is outside items, so callers must pass only positions below
        // items.size.
        val item = items[index]
        // Selection is decided by position, not by item. With currentIndex 2, only index 2 gets
        // the 2dp accent border, and every other item gets a 1dp white border at 25% alpha.
        val isSel = index == currentIndex
        // Remembered so the same source survives recomposition. It is passed to clickable with a
        // null indication, so taps show no ripple.
        val iSrc = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(4.dp))
                .border(
                    width = if (isSel) 2.dp else 1.dp,
                    color = if (isSel) WxColors.accentGreen else Color.White.copy(alpha = 0.25f),
                    shape = RoundedCornerShape(4.dp)
                )
                .clickable(iSrc, null) { onSelect(index) }
        ) {
            // Coil loads the image with item.id as its model. Crop fills the square, and the
            // parent's clip rounds its corners.
            AsyncImage(
                model = item.id,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Only VIDEO items get the overlay: a translucent black 18dp circle centred on the
            // image, holding an 11dp white play icon.
            if (item.mediaType == MediaType.VIDEO) {
                // Play badge overlaid on video thumbnails
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .align(Alignment.Center)
                        .clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.45f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        Iconsax.Outline.play,
                        contentDescription = null,
                        modifier = Modifier.size(11.dp),
                        tint = Color.White
                    )
                }
            }
        }
    }
}
