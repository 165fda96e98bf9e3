/*
 * Shows one emoji from a list as a tappable rounded cell and passes the tapped emoji to the
 * callback.
 */
package com.telravo.app.features.chat.editor

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * One sticker cell in the lazy emoji list: shows the emoji and reports it
 * through [onPick] when tapped.
 */
@Suppress("UnusedReceiverParameter")
@Composable
internal fun LazyItemScope.StickerItemContent(
    index: Int,
    items: List<String>,
    onPick: (String) -> Unit,
) {
    // Throws if index lies outside items.
    val emoji = items[index]
    // Keyed on onPick and emoji, so the same click lambda is reused across recompositions until
    // either changes.
    val onClick = remember(onPick, emoji) { { onPick(emoji) } }
    // Clip comes before clickable, so the ripple stays inside the rounded corners, and the padding
    // after it is part of the tap area.
    Text(
        text = emoji,
        fontSize = 30.sp,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(4.dp)
    )
}
