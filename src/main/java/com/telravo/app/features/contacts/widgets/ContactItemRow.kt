/*
 * Draws three contact-list pieces. ContactItemRow shows a friend row with either an image avatar
 * or, when there is no image, the first character on a name-based gradient. ContactsEmptyHint is
 * the empty-list message. ContactsIndexBar is a vertical letter column that reports a letter on
 * tap or drag. It keeps the dragged letter highlighted until the drag ends.
 */
package com.telravo.app.features.contacts.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import coil3.compose.AsyncImage
import com.telravo.app.features.contacts.ContactItemUI

/** 好友行：头像（无图时首字渐变）+ 名称，可选底部分隔线 */
@Composable
fun ContactItemRow(contact: ContactItemUI, showDivider: Boolean, onClick: () -> Unit) {
    Column(Modifier.fillMaxWidth().background(ContactColors.cardBg)) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A blank faceURL switches to the letter avatar.
            if (contact.faceURL.isNotBlank()) {
                AsyncImage(
                    model = contact.faceURL,
                    contentDescription = contact.showName,
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)),
                    contentScale = ContentScale.Crop,
                )
            } else {
                // The gradient comes from showName, so a friend's colours stay the same across
                // recompositions and screens.
                val (c1, c2) = ContactColors.avatarGradientFor(contact.showName)
                Box(
                    Modifier.size(44.dp).clip(RoundedCornerShape(12.dp)).background(Brush.linearGradient(listOf(c1, c2))),
                    contentAlignment = Alignment.Center,
                ) {
                    // take(1) yields the first character, or nothing if the name is empty.
                    Text(contact.showName.take(1), color = ContactColors.avatarText, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
            }
            Spacer(Modifier.width(12.dp))
            Text(
                contact.showName,
                modifier = Modifier.weight(1f),
                color = ContactColors.textPrimary,
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        if (showDivider) {
            // The same 72 dp indent as the notification rows: 16 + 44 + 12, so the divider starts
            // under the name.
            Box(Modifier.fillMaxWidth().padding(start = 72.dp).height(0.5.dp).background(ContactColors.rowDivider))
        }
    }
}

/** 无好友时的提示 */
@Composable
fun ContactsEmptyHint() {
    Text(
        "还没有好友，快去添加吧",
        modifier = Modifier.fillMaxWidth().padding(vertical = 48.dp),
        color = ContactColors.textTertiary,
        fontSize = 13.sp,
        textAlign = TextAlign.Center,
    )
}

/**
 * 右侧字母索引条：点按或上下滑动选中字母。
 * 调用方或传 onLetterSelected，或传 onLetterClick。
 */
@Composable
fun ContactsIndexBar(
    letters: List<String>,
    onLetterSelected: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    onLetterClick: (String) -> Unit = onLetterSelected,
) {
    // active is set only by drag and cleared when the drag ends. Taps call onLetterClick without
    // setting it, so only a drag shows the highlight.
    var active by remember { mutableStateOf("") }
    // rememberUpdatedState lets the gesture block, which restarts only when letters changes,
    // always call the latest callback.
    val currentOnLetterClick by rememberUpdatedState(onLetterClick)
    val itemHeight = 16.dp
    Column(
        modifier = modifier.pointerInput(letters) {
            detectVerticalDragGestures(onDragEnd = { active = "" }) { change, _ ->
                val top = (size.height - letters.size * itemHeight.toPx()) / 2f
                // A finger at y = 190 gives (190 − 100) / 40 = 2.25, which becomes index 2.
                // Dragging above or below the column clamps to the first or last letter.
                val i = ((change.position.y - top) / itemHeight.toPx()).toInt().coerceIn(0, letters.size - 1)
                // The callback fires only when the letter under the finger changes, so moving
                // within one letter calls it once.
                if (letters[i] != active) {
                    active = letters[i]
                    currentOnLetterClick(letters[i])
                }
            }
        },
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        letters.forEach { letter ->
            val selected = letter == active
            Box(
                Modifier
                    .size(itemHeight)
                    .clip(RoundedCornerShape(8.dp))
                    .background(if (selected) ContactColors.activeIndexBg else ContactColors.cardBg.copy(alpha = 0f))
                    .clickable { onLetterClick(letter) },
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    letter,
                    color = if (selected) ContactColors.activeIndex else ContactColors.textTertiary,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Medium,
                )
            }
        }
    }
}
