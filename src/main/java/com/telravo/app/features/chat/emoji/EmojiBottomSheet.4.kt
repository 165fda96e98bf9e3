package com.telravo.app.features.chat.emoji

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.core.ui.registerImeTapRegion
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.SearchNormal1

// Search bar: a rounded field with a search icon, a hint, the text input, and a
// clear button that appears once the query is not empty.
@Composable
private fun EmojiSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    resultCount: Int,
) {
    // Built once and kept across recompositions; remember has no key, so a later change to this
    // theme color is not picked up.
    val cursorBrush = remember { SolidColor(ChatTheme.SentBubble.gradientStart) }
    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(36.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(ChatTheme.GiftSheet.divider)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = Iconsax.Outline.SearchNormal1,
                contentDescription = "搜索",
                modifier = Modifier.size(16.dp),
                tint = ChatTheme.GiftSheet.secondaryText,
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The weight gives the field all leftover width, which keeps the clear button at the
            // right edge.
            Box(modifier = Modifier.weight(1f)) {
                // The hint sits under the field in the same Box and is drawn only while the query
                // is empty, so it disappears with the first character.
                if (query.isEmpty()) {
                    Text(
                        text = "搜索表情",
                        fontSize = 13.sp,
                        color = ChatTheme.GiftSheet.secondaryText,
                    )
                }
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    singleLine = true,
                    textStyle = TextStyle(
                        fontSize = 13.sp,
                        color = ChatTheme.GiftSheet.primaryText,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    cursorBrush = cursorBrush,
                    modifier = Modifier
                        .fillMaxWidth()
                        .registerImeTapRegion(),
                )
            }
            // Clearing sets the query to "", which removes this button and brings the hint back in
            // the same recomposition.
            if (query.isNotEmpty()) {
                Spacer(modifier = Modifier.width(6.dp))
                // Remembered inside the if, so a new source is created each time the button
                // reappears; indication = null means a tap shows no ripple.
                val interaction = remember { MutableInteractionSource() }
                // The 16dp clip and tap area are a little larger than the 14dp icon they wrap.
                Box(
                    modifier = Modifier
                        .size(16.dp)
                        .clip(CircleShape)
                        .clickable(
                            interactionSource = interaction,
                            indication = null,
                        ) { onQueryChange("") },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Iconsax.Outline.CloseCircle,
                        contentDescription = "清除",
                        modifier = Modifier.size(14.dp),
                        tint = ChatTheme.GiftSheet.secondaryText,
                    )
                }
            }
        }
    }
}
