/*
 * Renders a compact related-item card: a 40dp square cover thumbnail, then a one-line title and an
 * optional price row, optionally clickable. The dark flag swaps the title, price, muted-text and
 * background colors for white-based variants so the card reads on a dark backdrop, but the
 * placeholder letter keeps the light muted gray in both modes. The price pieces are nested: the
 * original price and suffix appear only when priceText is non-null, so passing them alone shows
 * nothing.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/**
 * The caller's modifier is applied first in the chain, so its constraints combine with the 180dp
 * width cap, clipping and padding added here.
 */
@Composable
fun CircleRelationCard(
    title: String,
    cover: String,
    priceText: String?,
    modifier: Modifier = Modifier,
    originalPriceText: String? = null,
    priceSuffix: String? = null,
    onClick: (() -> Unit)? = null,
    dark: Boolean = false,
) {
    val titleColor = if (dark) Color.White else RelationCardInk
    val priceColor = if (dark) Color.White else RelationCardBrandRed
    val mutedColor = if (dark) Color.White.copy(alpha = 0.70f) else RelationCardMuted
    // In dark mode the container is white at 16% alpha, so the backdrop shows through and tints
    // it.
    val containerColor = if (dark) Color.White.copy(alpha = 0.16f) else Color(0xFFF7F8FA)

    Row(
        modifier = modifier
            .widthIn(max = 180.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(containerColor)
            .then(
                if (onClick != null) {
                    // indication = null removes the visual press feedback, and the remembered
                    // interaction source keeps the same instance across recompositions.
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = onClick,
                    )
                } else {
                    // The empty Modifier leaves the chain unchanged, so without a handler the card
                    // has no click behavior at all.
                    Modifier
                },
            )
            .padding(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The gray background shows while the image loads, if it fails, and behind the placeholder
        // letter.
        Box(
            modifier = Modifier
                .size(40.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(Color(0xFFE5E7EB)),
            contentAlignment = Alignment.Center,
        ) {
            // A cover that is empty or only whitespace counts as missing, so no image load is
            // attempted. For the placeholder, take(1) yields "" for an empty title and ifBlank
            // then substitutes the fixed fallback character. A title starting with a space also
            // falls back.
            if (cover.isNotBlank()) {
                AsyncImage(
                    model = cover,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // Without a cover, show the first character of the title as a placeholder.
                Text(
                    text = title.take(1).ifBlank { "商" },
                    color = RelationCardMuted,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        Spacer(Modifier.width(7.dp))

        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = title,
                color = titleColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )

            // A null priceText hides the whole price row, spacer included, while an empty string
            // still renders it.
            if (priceText != null) {
                Spacer(Modifier.height(2.dp))
                // Bottom alignment lines up the 10sp secondary texts with the bottom edge of the
                // 12sp price.
                Row(verticalAlignment = Alignment.Bottom) {
                    Text(
                        text = priceText,
                        color = priceColor,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                    // The struck-through original price sits 5dp to the right of the current
                    // price.
                    if (originalPriceText != null) {
                        Spacer(Modifier.width(5.dp))
                        Text(
                            text = originalPriceText,
                            color = mutedColor,
                            fontSize = 10.sp,
                            textDecoration = TextDecoration.LineThrough,
                            maxLines = 1,
                        )
                    }
                    // No spacer precedes the suffix, so the leading space goes into the text
                    // itself; for example, "each" renders as " each".
                    if (priceSuffix != null) {
                        Text(
                            text = " $priceSuffix",
                            color = mutedColor,
                            fontSize = 10.sp,
                            maxLines = 1,
                        )
                    }
                }
            }
        }
    }
}

/**
 * This is the light-mode price color; dark mode uses white instead.
 */
private val RelationCardBrandRed = Color(0xFFE92817)
private val RelationCardInk = Color(0xFF1F2937)
/**
 * This gray is also used for the placeholder letter, whatever the dark flag.
 */
private val RelationCardMuted = Color(0xFF9CA3AF)
