/*
 * Compose pieces for the one-to-one and group call screens. CallCard lays out an avatar, a title,
 * a subtitle and round action buttons, and the calling, ringing and group ringing/calling views
 * fill it with their own text and buttons. For the in-call group view there are a top bar, a
 * member grid that ends with an add-member cell, a controls bar and a full-screen overlay for one
 * member that draws video through GroupCallManager.bridge. Blank names and reasons fall back to
 * fixed default text.
 */
package com.telravo.app.features.rtc

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import com.telravo.app.api.model.CallType

/** 通话格子 / 小窗的底色。 */
val VideoSurface = Color(0xFF1C1C1E)

private val AcceptGreen = Color(0xFF22C55E)
private val HangupRed = Color(0xFFEF4444)

/** 对端头像：圆形，无头像时只显示底色。 */
@Composable
fun PeerAvatar(faceURL: String, size: Dp, background: Color) {
    // clip comes before background so the fill is round. The image is cropped to fill the circle,
    // and with a blank URL only the color shows.
    Box(Modifier.size(size).clip(CircleShape).background(background), contentAlignment = Alignment.Center) {
        if (faceURL.isNotBlank()) {
            AsyncImage(model = faceURL, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
    }
}

/** 成员头像：无头像时显示昵称首字。 */
@Composable
fun AvatarView(faceURL: String, nickname: String, size: Dp) {
    Box(Modifier.size(size).clip(CircleShape).background(Color.White.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
        if (faceURL.isNotBlank()) {
            AsyncImage(model = faceURL, contentDescription = nickname, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        } else {
            // The first character of the nickname is the fallback, and it becomes "?" when the
            // nickname is empty or starts with whitespace. The font size is size/2.6, so 120dp
            // gives about 46sp.
            Text(nickname.take(1).ifBlank { "?" }, color = Color.White, fontSize = (size.value / 2.6f).sp, fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * The group flag only adds the "群" prefix. For example, VIDEO with group true gives "群视频通话".
 */
private fun callTypeLabel(callType: CallType, group: Boolean) = when (callType) {
    CallType.VIDEO -> if (group) "群视频通话" else "视频通话"
    CallType.VOICE -> if (group) "群语音通话" else "语音通话"
}

/** 圆形操作按钮 + 下方文字。 */
@Composable
private fun RoundAction(label: String, color: Color, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // The 64dp circle takes the click, and the caption below does not respond to taps.
        Box(
            Modifier.size(64.dp).clip(CircleShape).background(color).clickable(onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            // The circle shows at most the first two characters of the label. Both labels used
            // here are two characters long, so the circle and caption match.
            Text(label.take(2), color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium)
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Color.White.copy(alpha = 0.6f), fontSize = 12.sp)
    }
}

/**
 * Actions sit 48dp under the subtitle. The title is kept to one line with an ellipsis, while the
 * subtitle may wrap.
 */
@Composable
private fun CallCard(faceURL: String, title: String, subtitle: String, actions: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        PeerAvatar(faceURL, 96.dp, Color.White.copy(alpha = 0.12f))
        Spacer(Modifier.height(18.dp))
        Text(title, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Spacer(Modifier.height(8.dp))
        Text(subtitle, color = Color.White.copy(alpha = 0.6f), fontSize = 14.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(48.dp))
        actions()
    }
}

/** 呼出中：对端信息 + 取消。 */
@Composable
fun CallingContent(peerName: String, peerFaceURL: String, callType: CallType, onCancel: () -> Unit) {
    // A blank peer name shows as "对方". With VOICE, for example, the subtitle reads
    // "正在等待对方接受语音通话邀请…".
    CallCard(peerFaceURL, peerName.ifBlank { "对方" }, "正在等待对方接受${callTypeLabel(callType, false)}邀请…") {
        RoundAction("取消", HangupRed, onCancel)
    }
}

/** 来电：对端信息 + 拒绝 / 接听。 */
@Composable
fun RingingContent(peerName: String, peerFaceURL: String, callType: CallType, onAccept: () -> Unit, onReject: () -> Unit) {
    CallCard(peerFaceURL, peerName.ifBlank { "对方" }, "邀请你${callTypeLabel(callType, false)}") {
        // SpaceEvenly spreads reject and accept across the full width, with reject always on the
        // left.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            RoundAction("拒绝", HangupRed, onReject)
            RoundAction("接听", AcceptGreen, onAccept)
        }
    }
}

/** 通话结束：结束原因。 */
@Composable
fun EndedContent(reason: String) {
    Text(reason.ifBlank { "通话已结束" }, color = Color.White, fontSize = 18.sp, textAlign = TextAlign.Center, modifier = Modifier.padding(32.dp))
}

/** 群通话来电：群信息 + 邀请人 + 拒绝 / 接听。 */
@Composable
fun GroupRingingContent(
    groupName: String,
    groupFaceURL: String,
    inviterName: String,
    inviterFaceURL: String,
    callType: CallType,
    onAccept: () -> Unit,
    onReject: () -> Unit,
) {
    // The group avatar falls back to the inviter's avatar, and when both are blank PeerAvatar
    // shows only its background.
    CallCard(groupFaceURL.ifBlank { inviterFaceURL }, groupName.ifBlank { "群聊" }, "${inviterName.ifBlank { "群成员" }} 邀请你加入${callTypeLabel(callType, true)}") {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            RoundAction("拒绝", HangupRed, onReject)
            RoundAction("接听", AcceptGreen, onAccept)
        }
    }
}

/** 群通话呼出中：已邀请人数 + 挂断。 */
@Composable
fun GroupCallingContent(groupName: String, groupFaceURL: String, callType: CallType, inviteeCount: Int, onHangup: () -> Unit) {
    // For example, VOICE with inviteeCount 3 gives "群语音通话 · 已邀请 3 人，等待加入…".
    CallCard(groupFaceURL, groupName.ifBlank { "群聊" }, "${callTypeLabel(callType, true)} · 已邀请 $inviteeCount 人，等待加入…") {
        RoundAction("挂断", HangupRed, onHangup)
    }
}

/**
 * Group calls end with exactly the same view and blank-reason fallback as one-to-one calls.
 */
@Composable
fun GroupEndedContent(reason: String) = EndedContent(reason)

/** 群通话顶栏：群头像、群名、人数与时长。 */
@Composable
fun GroupCallTopBar(groupName: String, groupFaceURL: String, duration: Long, memberCount: Int, isConnected: Boolean, isVideo: Boolean) {
    Row(
        Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        PeerAvatar(groupFaceURL, 36.dp, Color.White.copy(alpha = 0.12f))
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // The member count follows the name in full-width parentheses. The whole line is kept
            // to one line, so a long name is cut off along with the count.
            Text("${groupName.ifBlank { "群聊" }}（$memberCount）", color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Elapsed time is formatted only after connecting, and until then the line reads
            // "连接中…".
            Text(
                if (isConnected) formatDuration(duration) else "连接中…",
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 12.sp,
            )
        }
        Text(if (isVideo) "视频" else "语音", color = Color.White.copy(alpha = 0.5f), fontSize = 12.sp)
    }
}

/** 成员宫格：末尾一格为「添加成员」。 */
@Composable
fun GroupMemberGrid(
    members: List<GroupCallMemberUI>,
    isVideo: Boolean,
    onMemberClick: (GroupCallMemberUI) -> Unit,
    onAddMember: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // A placeholder cell with userID "__add_member__" is appended after the members. remember is
    // keyed on members, so the list is rebuilt only when the members value changes.
    val cells = remember(members) { members + GroupCallMemberUI(userID = "__add_member__", nickname = "", faceURL = "") }
    val content = IndexedItemContent(cells, onAddMember, isVideo, onMemberClick)
    // For example, 3 members plus the add cell make 4 cells and 2 columns, while 4 members make 5
    // cells and 3 columns.
    LazyVerticalGrid(
        columns = GridCells.Fixed(if (cells.size <= 4) 2 else 3),
        modifier = modifier,
        contentPadding = PaddingValues(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Keys come from userID, so members must have unique ids and none may equal the
        // placeholder's id.
        items(
            count = cells.size,
            key = IndexedItemKey({ _, m -> m.userID }, cells),
            contentType = IndexedItemType(cells),
        ) { index -> content(this, index) }
    }
}

/**
 * Forwards to ControlsBar with the same arguments in the same order.
 */
@Composable
fun GroupControlsBar(
    isVideo: Boolean,
    isMuted: Boolean,
    isSpeaker: Boolean,
    isCameraOn: Boolean,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onToggleCamera: () -> Unit,
    onSwitchCamera: () -> Unit,
    onHangup: () -> Unit,
) = ControlsBar(isVideo, isMuted, isSpeaker, isCameraOn, onToggleMute, onToggleSpeaker, onToggleCamera, onSwitchCamera, onHangup)

/** 点开某个成员：全屏显示其画面（视频通话）或大头像，点击任意处返回宫格。 */
@Composable
fun FullScreenOverlay(member: GroupCallMemberUI, isVideo: Boolean, onDismiss: () -> Unit) {
    // The whole black layer is clickable, so a tap anywhere calls onDismiss.
    Box(Modifier.fillMaxSize().background(Color.Black).clickable(onClick = onDismiss), contentAlignment = Alignment.Center) {
        // Branches are checked in order. A remote member with camera on gets RemoteVideoRenderer,
        // the user themselves with camera on gets the local preview, and a voice call or camera
        // off shows a 120dp avatar.
        if (isVideo && member.isCameraOn && !member.isSelf) {
            RemoteVideoRenderer(modifier = Modifier.fillMaxSize(), bridge = GroupCallManager.bridge, userID = member.userID)
        } else if (isVideo && member.isCameraOn) {
            LocalVideoRenderer(modifier = Modifier.fillMaxSize(), bridge = GroupCallManager.bridge)
        } else {
            AvatarView(member.faceURL, member.nickname, 120.dp)
        }
        // The first padding keeps the label 64dp above the bottom edge. The later padding sits
        // inside the translucent rounded fill.
        Text(
            member.nickname,
            color = Color.White,
            fontSize = 16.sp,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 64.dp).clip(RoundedCornerShape(12.dp)).background(Color.Black.copy(alpha = 0.35f)).padding(horizontal = 12.dp, vertical = 6.dp),
        )
    }
}
