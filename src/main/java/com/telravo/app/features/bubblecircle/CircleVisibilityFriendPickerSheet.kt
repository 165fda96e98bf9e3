/*
 * Shows a bottom sheet that loads the friend list and lets the user tick friends by userId. The
 * sheet owns a Set<String> selection state, seeded from the caller's ids, and passes it to each
 * row; a tap on a row replaces the whole set. While the list is null a spinner shows, an empty
 * list shows a placeholder text, and otherwise a lazy list of rows shows. When the sheet is
 * dismissed after a successful load, the ticked friends go back as FriendListItem objects in list
 * order, then onDismiss runs.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.telravo.app.api.FriendApi
import com.telravo.app.core.ui.AppBottomSheet
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.FriendListItem
import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.TickCircle

/**
 * Draws one tappable friend row for items[index]: avatar, name, an optional number line and a
 * selection marker. Membership is checked by userId, so two entries sharing a userId would tick
 * and untick together.
 */
@Composable
private fun LazyItemScope.FriendPickerItemContent(
    index: Int,
    items: List<FriendListItem>,
    selected: MutableState<Set<String>>,
) {
    // index must be within items, or this throws.
    val f = items[index]
    val isSel = f.userId in selected.value
    androidx.compose.foundation.layout.Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // Assigns a new set rather than mutating it, so the state change triggers
                // recomposition; isSel was read at composition.
                if (isSel) selected.value -= f.userId else selected.value += f.userId
            }
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        androidx.compose.foundation.layout.Box(
            modifier = Modifier
                .size(44.dp)
                .clip(CircleShape)
                .background(Color(0xFFF3F4F6)),
            contentAlignment = Alignment.Center,
        ) {
            // A null or blank portrait falls back to a text initial.
            if (!f.portrait.isNullOrBlank()) {
                AsyncImage(
                    model = f.portrait,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // An empty nickname gives an empty take(1), which ifBlank replaces with the
                // placeholder.
                Text(f.nickname.take(1).ifBlank { "友" }, color = Color(0xFF9CA3AF), fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.width(12.dp))
        // The weight takes the leftover width, keeping the marker at the row's end.
        Column(Modifier.weight(1f)) {
            Text(
                f.nickname.ifBlank { "好友" },
                color = Color(0xFF1F2937),
                fontSize = 15.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // The second line appears only for a non-blank userNo.
            if (!f.userNo.isNullOrBlank()) {
                Text("荟音号: ${f.userNo}", color = Color(0xFF9CA3AF), fontSize = 12.sp, maxLines = 1)
            }
        }
        if (isSel) {
            Icon(
                Iconsax.Outline.TickCircle,
                contentDescription = "已选",
                modifier = Modifier.size(22.dp),
                tint = BrandRed,
            )
        } else {
            // Same 22dp as the tick icon, so toggling doesn't shift the layout.
            androidx.compose.foundation.layout.Box(
                modifier = Modifier
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(Color(0xFFE5E7EB)),
            )
        }
    }
}

/**
 * 「指定好友可见」选好友弹层：拉好友列表，预勾选 [initialSelectedUserIds]，
 * 点「完成」把勾选的好友交给 [onSave] 并关闭。
 */
@Composable
fun CircleVisibilityFriendPickerSheet(
    visible: Boolean,
    initialSelectedUserIds: Set<String>,
    onDismiss: () -> Unit,
    onSave: (List<FriendListItem>) -> Unit,
) {
    // Returning before any remember means the states below leave composition while the sheet is
    // hidden, so each reopening refetches the list and reseeds the selection.
    if (!visible) return
    // null means the request hasn't finished; a finished request always leaves a list, which is
    // empty on failure.
    val friends = remember { mutableStateOf<List<FriendListItem>?>(null) }
    // Seeded once per showing; a new initialSelectedUserIds passed while the sheet stays visible
    // is not picked up.
    val selected = remember { mutableStateOf(initialSelectedUserIds) }
    val loaded = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        // A failed request is caught here: loaded stays false and the list becomes empty, which
        // shows the no-friends text.
        val result = runCatching { FriendApi.getFriendList() }
        loaded.value = result.isSuccess
        friends.value = result.getOrDefault(emptyList())
    }
    // The selection is saved from the dismiss path, and only after a successful load, so a failed
    // fetch doesn't hand back an empty choice. Ids missing from the loaded list are dropped, and
    // order follows the list: with initial {a, b} and list [a, c], ticking c gives onSave([a, c]).
    AppBottomSheet(title = "选择好友", onDismiss = {
        if (loaded.value) onSave(friends.value.orEmpty().filter { it.userId in selected.value })
        onDismiss()
    }, doneText = "完成") {
        val list = friends.value
        when {
            list == null -> Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), color = BrandRed, strokeWidth = 2.dp)
            }
            list.isEmpty() -> Box(Modifier.fillMaxWidth().height(200.dp), contentAlignment = Alignment.Center) {
                Text("暂无好友", color = Color(0xFF9CA3AF), fontSize = 14.sp)
            }
            else -> LazyColumn(Modifier.fillMaxWidth().height(420.dp)) {
                // Keys are userIds, and lazy lists require unique keys, so duplicate userIds in
                // the response would throw.
                items(count = list.size, key = { list[it].userId }) { index ->
                    FriendPickerItemContent(index, list, selected)
                }
            }
        }
    }
}
