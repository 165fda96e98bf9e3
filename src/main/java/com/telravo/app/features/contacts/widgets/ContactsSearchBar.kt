/*
 * Renders a stateless contact search field whose text lives entirely with the caller: it shows the
 * given query and reports every edit through onQueryChange. A placeholder and the text field share
 * one box, and the placeholder appears only while the query is empty. A clear button appears only
 * while the query is non-empty and sends an empty string through the same callback, so both swap
 * back on the next recomposition.
 */
package com.telravo.app.features.contacts.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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

import com.telravo.app.core.ui.registerImeTapRegion

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.CloseCircle
import io.github.rabehx.iconsax.outline.SearchNormal1

/**
 * friendCount only changes the placeholder wording and has no effect on filtering.
 */
@Composable
fun ContactsSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    friendCount: Int,
) {
    // remember with no keys builds the brush once and reuses it across recompositions, so it keeps
    // the cursor colour read on first composition.
    val cursorBrush = remember { SolidColor(ContactColors.cursor) }

    Box(
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        // 搜索输入框
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(40.dp)
                .clip(RoundedCornerShape(14.dp))
                .background(ContactColors.searchBg)
                .padding(horizontal = 14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                Iconsax.Outline.SearchNormal1,
                contentDescription = "搜索",
                modifier = Modifier.size(18.dp),
                tint = ContactColors.searchIcon,
            )
            Spacer(Modifier.width(12.dp))

            // weight(1f) lets the text area take all width left after the icon and the optional
            // clear button.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // The placeholder sits under the field at TopStart with the same 14sp size and
                // 18sp line height, so it lines up with where typed text will start.
                if (query.isEmpty()) {
                    // For example, friendCount 12 gives "搜索 12 位联系人"; zero or a negative count
                    // falls back to the text without a number.
                    val placeholder = if (friendCount > 0) {
                        "搜索 $friendCount 位联系人"
                    } else {
                        "搜索联系人"
                    }
                    Text(
                        text = placeholder,
                        color = ContactColors.searchPlaceholder,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                    )
                }

                // Because value is query, typed text shows only after the caller feeds the new
                // string back; if the callback ignores it, the field stays unchanged.
                BasicTextField(
                    value = query,
                    onValueChange = onQueryChange,
                    modifier = Modifier
                        .fillMaxWidth()
                        .registerImeTapRegion(),
                    singleLine = true,
                    textStyle = TextStyle(
                        color = ContactColors.textPrimary,
                        fontSize = 14.sp,
                        lineHeight = 18.sp,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    cursorBrush = cursorBrush,
                )
            }

            // Clicking calls onQueryChange(""), which hides this button and brings the placeholder
            // back once the caller stores the empty query.
            if (query.isNotEmpty()) {
                Spacer(Modifier.width(6.dp))
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .background(ContactColors.clearBg)
                        .clickable { onQueryChange("") },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Iconsax.Outline.CloseCircle,
                        contentDescription = "清除",
                        modifier = Modifier.size(12.dp),
                        tint = ContactColors.clearIcon,
                    )
                }
            }
        }
    }
}
