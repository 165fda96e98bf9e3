/*
 * Shows a bottom sheet for choosing one group member: a header with a back control and title, a
 * search field, and a five-column avatar grid. GroupMemberPickerSheet places MemberPickerHeader
 * and MemberPickerBody inside a ModalBottomSheet. The body keeps the search text in local state
 * and derives the filtered list from that text and the members it is given. A tap on a cell goes
 * straight to onSelect. The back control and the sheet's own dismiss request both call onDismiss.
 * The header, body and grid item take a selection test and a trailing action as parameters; this
 * sheet passes a test that marks no one selected and an empty action.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.openim.OpenIMGroupMembersInfo

/**
 * 群成员单选弹层（发红包、转账、打赏设置选接收人）。顶部返回 + 标题，搜索框按昵称 / ID 过滤，宫格点选即回调。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupMemberPickerSheet(
    members: List<OpenIMGroupMembersInfo>,
    isLoading: Boolean,
    onDismiss: () -> Unit,
    onSelect: (OpenIMGroupMembersInfo) -> Unit,
    title: String = "选择群成员",
) {
    // skipPartiallyExpanded makes the sheet open fully expanded instead of stopping at the
    // half-height state.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
    ) {
        // The back control calls the same onDismiss as a swipe or outside tap. The empty trailing
        // lambda leaves the action slot blank.
        MemberPickerHeader(title, groupMemberPickerBackIcon, onDismiss) {}
        // isSelected always answers false, so every cell is drawn in its unselected style. A tap
        // reports the member through onSelect at once.
        MemberPickerBody(members, isLoading, isSelected = { false }, onPick = onSelect)
    }
}

/**
 * Lays out a 48dp row: a 32dp tap target that runs onBack around the given icon, then the title,
 * which takes all remaining width through weight, then the caller's trailing action slot.
 */
@Composable
internal fun MemberPickerHeader(
    title: String,
    backIcon: @Composable () -> Unit,
    onBack: () -> Unit,
    action: @Composable () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().height(48.dp).padding(horizontal = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(32.dp).clickable(onClick = onBack), contentAlignment = Alignment.Center) { backIcon() }
        Text(title, fontSize = 16.sp, color = Color(0xFF1A1A1A), modifier = Modifier.weight(1f).padding(start = 8.dp))
        action()
    }
}

@Composable
internal fun MemberPickerBody(
    members: List<OpenIMGroupMembersInfo>,
    isLoading: Boolean,
    isSelected: (OpenIMGroupMembersInfo) -> Boolean,
    onPick: (OpenIMGroupMembersInfo) -> Unit,
) {
    // The search text lives only in this composable, so it resets to empty whenever the body
    // leaves and re-enters composition.
    var query by remember { mutableStateOf("") }
    // The list is recomputed only when members or query change. The query is trimmed first, so
    // whitespace alone shows everyone. Nickname matching ignores case, while userID matching is
    // case-sensitive: query "an" keeps a member nicknamed "Ann" but not one whose userID only
    // contains "AN".
    val shown = remember(members, query) {
        val q = query.trim()
        if (q.isEmpty()) members else members.filter { it.nickname.contains(q, ignoreCase = true) || it.userID.contains(q) }
    }
    // The column takes 70% of the available height, so the grid scrolls inside that space.
    Column(Modifier.fillMaxWidth().fillMaxHeight(0.7f)) {
        // The placeholder is drawn only while the query is empty, so it disappears with the first
        // typed character.
        BasicTextField(
            value = query,
            onValueChange = { query = it },
            singleLine = true,
            textStyle = TextStyle(fontSize = 14.sp, color = Color(0xFF1A1A1A)),
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFFF3F4F6))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            decorationBox = { inner ->
                if (query.isEmpty()) Text("搜索成员", fontSize = 14.sp, color = Color(0xFF9CA3AF))
                inner()
            },
        )
        // Loading is checked first, so the spinner shows even when the list is empty. The empty
        // message appears both when there are no members and when a search matches no one.
        when {
            isLoading -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            }
            shown.isEmpty() -> Box(Modifier.fillMaxWidth().height(160.dp), contentAlignment = Alignment.Center) {
                Text("暂无成员", fontSize = 14.sp, color = Color(0xFF9CA3AF))
            }
            else -> LazyVerticalGrid(
                columns = GridCells.Fixed(5),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // userID is the item key, so each member in the list must have a distinct userID;
                // Compose lazy grids reject duplicate keys. isSelected is asked again for each
                // item whenever the grid recomposes.
                items(shown, key = { it.userID }) { m -> MemberGridItem(m, isSelected(m), onPick) }
            }
        }
    }
}

/** 宫格里的一个成员：头像 + 昵称，选中时头像描一圈主题色底。 */
@Composable
internal fun MemberGridItem(
    member: OpenIMGroupMembersInfo,
    selected: Boolean,
    onPick: (OpenIMGroupMembersInfo) -> Unit,
) {
    // The whole cell is the tap target and reports this member.
    Column(
        modifier = Modifier.clickable { onPick(member) }.padding(4.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Selection shows as a ring: the 52dp circle takes the highlight tint and the avatar
        // shrinks to 46dp, which leaves a 3dp band of the tint on each side.
        Box(
            Modifier.size(52.dp).clip(CircleShape).background(if (selected) Color(0xFF6366F1) else Color(0xFFE5E7EB)),
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = member.faceURL,
                contentDescription = member.nickname,
                contentScale = ContentScale.Crop,
                modifier = Modifier.size(if (selected) 46.dp else 52.dp).clip(CircleShape),
            )
        }
        Spacer(Modifier.height(4.dp))
        // A blank nickname falls back to the userID. The 60dp width, single line and ellipsis keep
        // long names from widening the cell.
        Text(
            member.nickname.ifBlank { member.userID },
            fontSize = 12.sp,
            color = Color(0xFF374151),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.width(60.dp),
        )
    }
}

/** 与 [MemberGridItem] 相同，未选中态（供 [MemberGridItemContent]）。 */
@Composable
internal fun MemberGridItem(member: OpenIMGroupMembersInfo, onPick: (OpenIMGroupMembersInfo) -> Unit) =
    MemberGridItem(member, false, onPick)
