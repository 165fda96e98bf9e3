/*
 * Draws one row of a member picker and toggles that member's selection on tap. The row is built
 * from the member at a given index in `items` and the shared `selectedIds` state, keyed by
 * `userId`. A tap writes a new set into that state, so every row reading it recomposes. Each row
 * shows a round check indicator, an avatar (the portrait image or an initial over a gradient), the
 * display name and, for some member types, a role badge.
 */
package com.telravo.app.features.group.management

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.GroupMember
import com.telravo.app.features.contacts.widgets.ContactColors
import java.util.Locale

// One selectable member row in the picker list; tapping the row toggles the member's selection.
internal class MemberPickerItemContent(
    private val items: List<GroupMember>,
    private val selectedIds: MutableState<Set<String>>,
) {
    /**
     * Renders the row for `items[index]`; `index` must lie within `items`, or the lookup throws
     * `IndexOutOfBoundsException`.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val option = items[index]
        // Reading `selectedIds.value` during composition makes this row recompose when the set
        // changes. The click lambda below captures this snapshot of `selected`.
        val selected = selectedIds.value.contains(option.userId)
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clickable {
                        // Assigns a new set instead of mutating the old one, so `MutableState`
                        // sees a changed value. For example, with `{"a"}`, tapping member "b"
                        // gives `{"a","b"}` and tapping "a" gives `{}`. Members sharing a `userId`
                        // toggle together.
                        selectedIds.value =
                            if (selected) selectedIds.value - option.userId else selectedIds.value + option.userId
                    }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The indicator is filled with `AccentIndigo` when selected and is only a thin grey
            // ring otherwise.
            Box(
                modifier =
                    Modifier
                        .size(22.dp)
                        .clip(CircleShape)
                        .then(
                            if (selected) {
                                Modifier.background(AccentIndigo)
                            } else {
                                Modifier.border(
                                    width = 1.5.dp,
                                    color = Color(0xFFD1D5DB),
                                    shape = CircleShape,
                                )
                            },
                        ),
                contentAlignment = Alignment.Center,
            ) {
                // The inner white dot appears only in the selected state, on top of the filled
                // circle.
                if (selected) {
                    Box(
                        modifier =
                            Modifier
                                .size(10.dp)
                                .clip(CircleShape)
                                .background(Color.White),
                    )
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            // Picks the display name as the remark if it is not blank, otherwise the nickname,
            // otherwise the `userId`. For example, remark " " and nickname "Li" give "Li".
            val memberName =
                option.memberRemark
                    .ifBlank { option.nickname.ifBlank { option.userId } }
            // The gradient is derived from the display name, not the `userId`, so renaming a
            // member can change their avatar colors. Its two parts are used as the start and end
            // colors of the linear gradient.
            val gradient = ContactColors.avatarGradientFor(memberName)
            Box(
                modifier =
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Brush.linearGradient(listOf(gradient.first, gradient.second))),
                contentAlignment = Alignment.Center,
            ) {
                // A non-blank portrait is loaded and cropped to the circle; otherwise the first
                // character of the display name is drawn instead.
                if (option.portrait.isNotBlank()) {
                    AsyncImage(
                        model = option.portrait,
                        contentDescription = memberName,
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .clip(CircleShape),
                        contentScale = ContentScale.Crop,
                    )
                } else {
                    Text(
                        text = memberName.take(1),
                        color = ContactColors.avatarText,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }

            Spacer(modifier = Modifier.width(12.dp))

            // `weight(1f)` gives the name all remaining width, which pushes any badge to the row's
            // end. Long names are cut to one ellipsized line.
            Text(
                text = memberName,
                modifier = Modifier.weight(1f),
                color = TextPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )

            // Lowercasing with `Locale.ROOT` makes the match independent of the device locale.
            // "OWNER" and "Master" both yield the first label; any unlisted type yields an empty
            // label and no badge.
            val typeLabel =
                when (option.memberType.lowercase(Locale.ROOT)) {
                    "owner", "master" -> "群主"
                    "manager", "admin" -> "管理员"
                    else -> ""
                }
            if (typeLabel.isNotEmpty()) {
                // Colors are chosen by comparing the label text. The first color of the pair is
                // the badge background and the second is its text color.
                val colors =
                    if (typeLabel == "群主") {
                        Color(0xFFFFF7ED) to Color(0xFFF59E0B)
                    } else {
                        Color(0xFFEFF6FF) to Color(0xFF3B82F6)
                    }
                Box(
                    modifier =
                        Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(colors.first)
                            .padding(horizontal = 8.dp, vertical = 3.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = typeLabel,
                        color = colors.second,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
