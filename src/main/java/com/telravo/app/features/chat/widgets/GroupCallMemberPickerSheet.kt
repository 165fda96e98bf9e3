/*
 * Multi-select sheet for inviting group members to a call. Choices sit in a remembered state list,
 * toggled through MemberPickerBody and capped at MAX_INVITE, and the header action hands a
 * snapshot of them to onInviteSelected.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.telravo.app.api.model.CallType
import com.telravo.app.openim.OpenIMGroupMembersInfo

/** 一次最多邀请的人数 */
private const val MAX_INVITE = 8

/**
 * 群通话中邀请成员：多选，右上角「邀请(n)」确认后回调所选成员。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GroupCallMemberPickerSheet(
    members: List<OpenIMGroupMembersInfo>,
    loading: Boolean,
    callType: CallType,
    onDismiss: () -> Unit,
    onInviteSelected: (List<OpenIMGroupMembersInfo>) -> Unit,
) {
    // Membership checks use OpenIMGroupMembersInfo equality; the selection is lost when the sheet
    // leaves composition.
    val selected = remember { mutableStateListOf<OpenIMGroupMembersInfo>() }
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Color.White,
    ) {
        // Any call type other than VIDEO gets the voice title.
        val title = if (callType == CallType.VIDEO) "邀请成员视频通话" else "邀请成员语音通话"
        MemberPickerHeader(title, groupCallMemberPickerBackIcon, onDismiss) {
            // Disabled and grayed while nothing is selected; toList() passes a copy, and the sheet
            // does not close itself.
            Text(
                text = "邀请(${selected.size})",
                fontSize = 14.sp,
                color = if (selected.isEmpty()) Color(0xFFB0B0B0) else Color(0xFF6366F1),
                modifier = Modifier
                    .clickable(enabled = selected.isNotEmpty()) { onInviteSelected(selected.toList()) }
                    .padding(8.dp),
            )
        }
        // Removing always works; adding past the limit is ignored, so with 8 chosen a ninth tap
        // does nothing.
        MemberPickerBody(members, loading, isSelected = { it in selected }) { m ->
            if (m in selected) selected.remove(m) else if (selected.size < MAX_INVITE) selected.add(m)
        }
    }
}
