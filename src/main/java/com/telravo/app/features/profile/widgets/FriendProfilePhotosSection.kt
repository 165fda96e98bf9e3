/*
 * Shows a friend's photos as a horizontally scrolling row of 96dp rounded tiles, or three gradient
 * placeholder tiles when the list is empty. FriendProfilePhotosSection chooses the branch,
 * PhotoItem loads each URL with Coil, and PhotoPlaceholder colours tiles from the contacts avatar
 * palette.
 */
package com.telravo.app.features.profile.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.telravo.app.features.contacts.widgets.ContactColors

private const val PHOTO_SIZE = 96
private const val PLACEHOLDER_COUNT = 3

@Composable
fun FriendProfilePhotosSection(
    photos: List<String>,
    modifier: Modifier = Modifier
) {
    // Remembered so the scroll position survives recomposition.
    val scrollState = rememberScrollState()
    Row(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Without photos, show gradient placeholders instead
        if (photos.isEmpty()) {
            repeat(PLACEHOLDER_COUNT) { PhotoPlaceholder(it) }
        } else {
            // One tile per URL in list order with no cap, so a duplicate URL appears twice.
            photos.forEach { url -> PhotoItem(url) }
        }
    }
}

@Composable
private fun PhotoItem(url: String) {
    // The Box clips the image to the rounded corners, so a cropped photo cannot overdraw them.
    Box(
        modifier = Modifier
            .size(PHOTO_SIZE.dp)
            .clip(RoundedCornerShape(12.dp)),
        contentAlignment = Alignment.TopStart
    ) {
        // The null description keeps screen readers silent on the image, and Crop fills the square
        // by trimming the longer side.
        AsyncImage(
            model = url,
            contentDescription = null,
            modifier = Modifier.size(PHOTO_SIZE.dp),
            contentScale = ContentScale.Crop
        )
    }
}

@Composable
private fun PhotoPlaceholder(index: Int) {
    // The modulo wraps the index into the palette, so with a two-pair palette, placeholder 2
    // reuses pair 0.
    val pair = ContactColors.avatarPalette[index % ContactColors.avatarPalette.size]
    Box(
        modifier = Modifier
            .size(PHOTO_SIZE.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                brush = Brush.linearGradient(listOf(pair.first, pair.second))
            )
    )
}
