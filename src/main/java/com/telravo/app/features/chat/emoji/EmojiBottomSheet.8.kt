package com.telravo.app.features.chat.emoji

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.telravo.app.core.theme.ChatTheme

// The composable that draws one emoji grid cell, choosing the placeholder,
// progress, image or text fallback from the download state.

@Composable
private fun EmojiGridItem(
    ui: EmojiItemUI,
    state: DownloadState,
    onClick: () -> Unit,
    onLongClick: (() -> Unit)? = null
) {
    // The tile sits inside a fixed 64.dp touch box: a 40.dp tile leaves 12.dp on each side and a
    // 56.dp tile leaves 4.dp.
    val size = if (ui.isSmall) 40.dp else 56.dp
    
    val context = LocalContext.current
    // Keyed on ui.url only, so displayPath is read once per url and kept across recompositions
    // until the url changes.
    val displayPath = remember(ui.url) { ui.displayPath }
    // Remembering the request means recompositions hand Coil the same request and the image load
    // is not restarted.
    val imageRequest = remember(displayPath, context) {
        ImageRequest.Builder(context)
            .data(displayPath)
            .crossfade(true)
            .build()
    }
    
    // Interaction source for combinedClickable
    val interactionSource = remember { MutableInteractionSource() }
    
    // Use combinedClickable for long-press support with interaction source
    val boxModifier = Modifier
        .size(64.dp)
        .clip(RoundedCornerShape(12.dp))
        .combinedClickable(
            interactionSource = interactionSource,
            // Explicitly disable ripple indication
            indication = null,
            onLongClick = onLongClick,
            onClick = onClick
        )
    
    // Grid cells keep one 64.dp footprint whatever isSmall is, so rows stay aligned.
    Box(
        modifier = boxModifier,
        contentAlignment = Alignment.Center
    ) {
        when (state) {
            DownloadState.IDLE,
            DownloadState.DOWNLOADING -> {
                // Simple placeholder with optional spinner
                Box(
                    modifier = Modifier
                        .size(size)
                        .clip(RoundedCornerShape(12.dp))
                        .background(ChatTheme.GiftSheet.divider),
                    contentAlignment = Alignment.Center
                ) {
                    // IDLE shows the bare placeholder; only DOWNLOADING adds the spinner.
                    if (state == DownloadState.DOWNLOADING) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            color = ChatTheme.SentBubble.gradientStart,
                            strokeWidth = 2.dp
                        )
                    }
                }
            }
            DownloadState.DONE -> {
                AsyncImage(
                    model = imageRequest,
                    contentDescription = ui.name,
                    modifier = Modifier
                        .size(size)
                        .clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Fit
                )
            }
            DownloadState.ERROR -> {
                // Fallback: try the remote url, else a plain color block with the initial
                Box(
                    modifier = Modifier
                        .size(size)
                        .clip(RoundedCornerShape(12.dp))
                        .background(ChatTheme.GiftSheet.divider),
                    contentAlignment = Alignment.Center
                ) {
                    if (ui.url.isNotBlank()) {
                        val ctx = LocalContext.current
                        // Attempt to render via Coil anyway
                        val req = ImageRequest.Builder(ctx).data(ui.url).crossfade(true).build()
                        // Drawn 4.dp smaller than the tile, so 2.dp of the placeholder colour
                        // shows round the image; the 10.dp radius is 12.dp minus that 2.dp inset,
                        // keeping the corners concentric.
                        AsyncImage(
                            model = req,
                            contentDescription = ui.name,
                            modifier = Modifier
                                .size(size - 4.dp)
                                .clip(RoundedCornerShape(10.dp)),
                            contentScale = ContentScale.Fit
                        )
                    } else {
                        // An empty name yields an empty string here, leaving a blank coloured
                        // tile.
                        Text(
                            text = ui.name.take(1),
                            color = ChatTheme.GiftSheet.secondaryText,
                            fontSize = 14.sp
                        )
                    }
                }
            }
        }
    }
}
