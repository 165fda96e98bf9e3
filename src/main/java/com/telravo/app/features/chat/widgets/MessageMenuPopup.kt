/*
 * Shows a popup menu of message actions. buildMessageMenuItems produces a fixed list of seven
 * entries whose visibility comes from the message flags. MessageMenuPopup keeps the visible
 * entries, lays them out in rows of up to four inside a dark rounded panel, and draws a small
 * arrow under the panel on the sender's side. Each cell is drawn by MessageMenuActionItem. A tap
 * passes only the entry's id string to onItemClick; the popup does not call onDismiss itself, so
 * the caller maps ids to actions and closes it.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties

import dev.chrisbanes.haze.HazeState

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.Copy
import io.github.rabehx.iconsax.outline.QuoteDown
import io.github.rabehx.iconsax.outline.Send2
import io.github.rabehx.iconsax.outline.Star1
import io.github.rabehx.iconsax.outline.TickSquare
import io.github.rabehx.iconsax.outline.Trash
import io.github.rabehx.iconsax.outline.Undo

@Composable
fun MessageMenuPopup(
    items: List<MessageMenuItem>,
    isSelf: Boolean = true,
    hazeState: HazeState? = null,
    focusable: Boolean = true,
    onDismiss: () -> Unit,
    onItemClick: (String) -> Unit
) {
    // Filtering happens before layout, so row chunking and dividers only count entries that will
    // actually appear.
    val visibleItems = items.filter { it.visible }

    // With no visible entries, nothing is composed and onDismiss is never called, so the caller's
    // own state decides what happens next.
    if (visibleItems.isEmpty()) return

    // Own messages align the panel and arrow to the end edge, others to the start, matching which
    // side the bubble sits on.
    val alignment = if (isSelf) Alignment.End else Alignment.Start
    // The offset pulls the arrow 16dp inward from whichever edge it is aligned to: leftward from
    // the end for own messages, rightward from the start otherwise.
    val arrowOffset = if (isSelf) (-16).dp else 16.dp
    val density = LocalDensity.current
    // Keyed on isSelf and density so the provider and its pixel gap are rebuilt when either
    // changes. For example, at density 2.75, 10dp becomes 27.5px, which toInt truncates to 27.
    val positionProvider = remember(isSelf, density) {
        MessageMenuPositionProvider(isSelf, with(density) { 10.dp.toPx().toInt() })
    }

    Popup(
        popupPositionProvider = positionProvider,
        onDismissRequest = onDismiss,
        properties = PopupProperties(
            focusable = focusable,
            dismissOnBackPress = focusable,
            dismissOnClickOutside = focusable
        )
    ) {
        Column(horizontalAlignment = alignment) {
            // Rows hold up to four entries. Seven visible entries give rows of 4 and 3; five give
            // 4 and 1.
            val iconRows = visibleItems.chunked(4)
            // Shadow is applied before clip so it renders outside the rounded bounds. Border comes
            // after background so the thin outline paints over the fill.
            Box(
                modifier = Modifier
                    .shadow(
                        elevation = 28.dp,
                        shape = RoundedCornerShape(10.dp),
                        ambientColor = Color.Black.copy(alpha = 0.24f),
                        spotColor = Color.Black.copy(alpha = 0.36f)
                    )
                    .clip(RoundedCornerShape(10.dp))
                    .background(Color.Black)
                    .border(
                        width = 0.5.dp,
                        color = Color.White.copy(alpha = 0.12f),
                        shape = RoundedCornerShape(10.dp)
                    )
            ) {
                // The intrinsic max width sizes the column to its widest row, so the fillMaxWidth
                // row divider spans that row rather than the whole popup width.
                Column(
                    modifier = Modifier.width(IntrinsicSize.Max),
                    horizontalAlignment = Alignment.Start
                ) {
                    iconRows.forEachIndexed { rowIndex, rowItems ->
                        Row(
                            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            rowItems.forEachIndexed { colIndex, item ->
                                MessageMenuActionItem(
                                    icon = item.icon,
                                    label = item.label,
                                    iconTint = item.color,
                                    onClick = { onItemClick(item.id) }
                                )
                                // Vertical dividers go only between cells, so a row of n entries
                                // gets n-1 dividers.
                                if (colIndex < rowItems.lastIndex) {
                                    Box(
                                        modifier = Modifier
                                            .width(0.5.dp)
                                            .height(44.dp)
                                            .background(Color.White.copy(alpha = 0.12f))
                                    )
                                }
                            }
                        }
                        // Horizontal dividers go only between rows, never after the last one.
                        if (rowIndex < iconRows.lastIndex) {
                            Box(
                                modifier = Modifier
                                    .padding(horizontal = 4.dp)
                                    .fillMaxWidth()
                                    .height(0.5.dp)
                                    .background(Color.White.copy(alpha = 0.12f))
                            )
                        }
                    }
                }
            }

            // The arrow is the column's second child, so it sits directly below the panel at the
            // aligned edge before the offset shifts it.
            MenuArrow(modifier = Modifier.offset(x = arrowOffset))
        }
    }
}

@Composable
private fun MenuArrow(modifier: Modifier = Modifier) {
    val arrowColor = Color.Black
    // A 12 by 6dp downward triangle: the top edge spans the full width and the apex sits at the
    // bottom centre.
    Canvas(modifier = modifier.size(12.dp, 6.dp)) {
        val path = Path().apply {
            moveTo(0f, 0f)
            lineTo(size.width, 0f)
            lineTo(size.width / 2, size.height)
            close()
        }
        drawPath(path, color = arrowColor)
    }
}

@Composable
fun MessageMenuActionItem(
    icon: ImageVector,
    label: String,
    iconTint: Color = Color(0xFFEDEDED),
    onClick: () -> Unit
) {
    // Indication is null, so taps show no ripple or press highlight, only the click callback.
    val interactionSource = remember { MutableInteractionSource() }
    // Every cell is a fixed 56dp square, which keeps rows uniform regardless of label length.
    Column(
        modifier = Modifier
            .size(56.dp)
            .clip(RoundedCornerShape(8.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 4.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Icon(
            imageVector = icon,
            contentDescription = label,
            modifier = Modifier.size(20.dp),
            tint = iconTint
        )
        Spacer(modifier = Modifier.height(3.dp))
        Text(
            text = label,
            color = Color(0xFFEDEDED),
            fontSize = 11.sp,
            fontWeight = FontWeight.Normal
        )
    }
}

/**
 * Returns the seven entries in a fixed order. Copy is visible only when isText is true. Revoke
 * follows canRevoke, which defaults to isSelf. The other five are always visible. The id strings
 * are the values MessageMenuPopup passes to onItemClick.
 */
fun buildMessageMenuItems(
    isSelf: Boolean,
    isText: Boolean,
    canRevoke: Boolean = isSelf
): List<MessageMenuItem> = listOf(
    MessageMenuItem(id = "copy", label = "复制", icon = Iconsax.Outline.Copy, color = Color(0xFFEDEDED), visible = isText),
    MessageMenuItem(id = "forward", label = "转发", icon = Iconsax.Outline.Send2, color = Color(0xFFEDEDED), visible = true),
    MessageMenuItem(id = "quote", label = "引用", icon = Iconsax.Outline.QuoteDown, color = Color(0xFFEDEDED), visible = true),
    MessageMenuItem(id = "favorite", label = "收藏", icon = Iconsax.Outline.Star1, color = Color(0xFFF59E0B), visible = true),
    MessageMenuItem(id = "multi_select", label = "多选", icon = Iconsax.Outline.TickSquare, color = Color(0xFFEDEDED), visible = true),
    MessageMenuItem(id = "delete", label = "删除", icon = Iconsax.Outline.Trash, color = Color(0xFFFF6B6B), visible = true),
    MessageMenuItem(id = "revoke", label = "撤回", icon = Iconsax.Outline.Undo, color = Color(0xFFFF6B6B), visible = canRevoke)
)
