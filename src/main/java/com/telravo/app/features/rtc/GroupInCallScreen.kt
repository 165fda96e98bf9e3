/*
 * Renders a group audio or video call and ends it after a short delay once the call finishes. Call
 * flags come from a GroupCallScreenModel kept with remember, and the participant, invitee and
 * inviter flows come from GroupCallManager. buildMemberList merges these into one tile list. That
 * list feeds either the normal grid layout or, when a tile is tapped, a fullscreen view, with an
 * animated switch between the two. Opening the invite sheet fetches the group's members once,
 * filters out anyone already connected and sends the picked users to
 * GroupCallManager.inviteToCall. When the state reaches ENDED, a latched flag resets the manager
 * and pops the screen 1.2 seconds later.
 */
package com.telravo.app.features.rtc

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.model.CallType
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.features.chat.widgets.GroupCallMemberPickerSheet
import com.telravo.app.openim.OpenIMGroupManager
import com.telravo.app.openim.OpenIMGroupMembersInfo
import com.telravo.app.openim.OpenIMGroupParser
import com.telravo.app.openim.OpenIMLoginCallback

import kotlinx.coroutines.delay

/**
 * 群聊音视频通话页面
 *
 * 支持：
 * - 音频/视频成员宫格
 * - 关闭摄像头/麦克风同步更新宫格 UI
 * - 点击成员全屏查看
 * - 邀请群成员加入通话
 */
class GroupInCallScreen : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow

        // remember keeps a single model instance across recompositions, so the flows collected
        // below keep their values while this screen stays in composition.
        val screenModel = remember { GroupCallScreenModel() }
        val callState by screenModel.callState.collectAsState()
        val callType by screenModel.callType.collectAsState()
        val groupName by screenModel.groupName.collectAsState()
        val groupFaceURL by screenModel.groupFaceURL.collectAsState()
        val endReason by screenModel.endReason.collectAsState()
        val duration by screenModel.durationSeconds.collectAsState()
        val isMuted by screenModel.isMuted.collectAsState()
        val isSpeaker by screenModel.isSpeakerOn.collectAsState()
        val isCameraOn by screenModel.isCameraOn.collectAsState()

        // A non-null value switches the AnimatedContent below to the fullscreen overlay and also
        // hides the minimize button; dismissing the overlay sets it back to null.
        var selectedMember by remember { mutableStateOf<GroupCallMemberUI?>(null) }
        var showAddMemberPicker by remember { mutableStateOf(false) }
        // This is the cache for the invite sheet; the fetch below only runs while it is empty, so
        // a failed fetch or an empty result is retried the next time the sheet opens.
        var groupAllMembers by remember { mutableStateOf<List<OpenIMGroupMembersInfo>>(emptyList()) }
        var loadingGroupMembers by remember { mutableStateOf(false) }

        // 加载群成员列表（用于邀请弹窗）
        LaunchedEffect(showAddMemberPicker) {
            // The effect is keyed on showAddMemberPicker, so it also re-runs when the sheet
            // closes; this guard limits the work to an opening with nothing cached yet.
            if (showAddMemberPicker && groupAllMembers.isEmpty()) {
                loadingGroupMembers = true
                val gid = GroupCallManager.groupID.value
                OpenIMGroupManager.getGroupMemberList(
                    gid, 0, 0, 1000,
                    object : OpenIMLoginCallback {
                        override fun onSuccess(data: String?) {
                            groupAllMembers = OpenIMGroupParser.parseGroupMemberList(data)
                            loadingGroupMembers = false
                        }
                        // On failure only the spinner is cleared, and the sheet is left with an
                        // empty list.
                        override fun onError(errCode: Int, errMsg: String) {
                            loadingGroupMembers = false
                        }
                    }
                )
            }
        }

        // 过滤掉已在通话中的成员，剩下可邀请的列表
        val availableMembers = remember(groupAllMembers) {
            // The connected set is read only when groupAllMembers changes, so the filter reflects
            // who was in the call when the member list arrived.
            val connected = GroupCallManager.getConnectedUserIDs()
            groupAllMembers.filter { it.userID !in connected }
        }

        // This latch makes the ENDED branch below act once, even though callState stays ENDED
        // across later recompositions.
        var callEnded by remember { mutableStateOf(false) }

        // State is written during composition here, but the !callEnded guard stops it from
        // looping: the first ENDED pass flips the flag, and later passes skip the block.
        if (callState == RtcCallState.ENDED && !callEnded) {
            callEnded = true
            if (AppConfig.App.debug) {
                println("🟢 [GroupInCallScreen] " + "群聊通话结束: $endReason")
            }
        }

        // If the screen leaves composition during the 1200 ms wait, LaunchedEffect cancels the
        // coroutine, and neither reset nor pop runs.
        LaunchedEffect(callEnded) {
            if (callEnded) {
                delay(1200L)
                // The manager is reset before the pop, so its shared state is cleared by the time
                // the previous screen is shown again.
                GroupCallManager.reset()
                AppNavigator.pop()
            }
        }

        val isVideo = callType == CallType.VIDEO
        val isConnected = callState == RtcCallState.CONNECTED

        // 收集连接状态
        val connectedParticipants by GroupCallManager.connectedParticipants.collectAsState()
        val invitees by GroupCallManager.invitees.collectAsState()
        val inviterID by GroupCallManager.inviterID.collectAsState()
        val inviterInfo by GroupCallManager.inviterInfo.collectAsState()

        // 构建成员列表
        val members = remember(connectedParticipants, invitees, inviterID, inviterInfo, callState, isMuted, isCameraOn) {
            buildMemberList(
                connectedParticipants, invitees, inviterID,
                callState, inviterInfo, isMuted, isCameraOn
            )
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFF0A0A0A))
        ) {
            // ====== 全屏背景（音频模式） ======
            if (!isVideo) {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(
                            Brush.verticalGradient(
                                colors = listOf(
                                    Color(0xFF0F1123),
                                    Color(0xFF1A1B2F),
                                    Color(0xFF0A0A14)
                                )
                            )
                        )
                )
            } else {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF0A0A0A))
                )
            }

            // ====== 成员放大全屏切换动画 ======
            AnimatedContent(
                targetState = selectedMember,
                transitionSpec = {
                    if (targetState != null) {
                        (scaleIn(animationSpec = tween(320, easing = FastOutSlowInEasing), initialScale = 0.88f) +
                             fadeIn(animationSpec = tween(280)))
                            .togetherWith(
                                scaleOut(animationSpec = tween(240, easing = FastOutSlowInEasing), targetScale = 0.92f) +
                                fadeOut(animationSpec = tween(200))
                            )
                    } else {
                        (scaleIn(animationSpec = tween(300, easing = FastOutSlowInEasing), initialScale = 0.92f) +
                             fadeIn(animationSpec = tween(260)))
                            .togetherWith(
                                scaleOut(animationSpec = tween(280, easing = FastOutSlowInEasing), targetScale = 0.88f) +
                                fadeOut(animationSpec = tween(220))
                            )
                    }
                },
                label = "fullscreenTransition"
            ) { member ->
                if (member != null) {
                    // Opening a member scales the overlay in from 0.88 over 320 ms while the grid
                    // shrinks to 0.92 over 240 ms. Closing reverses this, with the grid scaling in
                    // from 0.92 over 300 ms and the overlay shrinking to 0.88 over 280 ms.
                    FullScreenOverlay(
                        member = member,
                        isVideo = isVideo,
                        onDismiss = { selectedMember = null }
                    )
                } else {
                    // ====== 正常通话布局 ======
                    Column(modifier = Modifier.fillMaxSize()) {
                        // memberCount counts every tile, including invitees that have not joined
                        // yet and the inviter added while connecting.
                        GroupCallTopBar(
                            groupName = groupName,
                            groupFaceURL = groupFaceURL,
                            duration = duration,
                            memberCount = members.size,
                            isConnected = isConnected,
                            isVideo = isVideo
                        )

                        // weight(1f) gives the grid all the height left between the top bar and
                        // the controls.
                        GroupMemberGrid(
                            members = members,
                            isVideo = isVideo,
                            onMemberClick = { selectedMember = it },
                            onAddMember = { showAddMemberPicker = true },
                            modifier = Modifier
                                .weight(1f)
                                .padding(horizontal = 12.dp)
                        )

                        // Every control only forwards to the screen model; the shown state comes
                        // back through the collected flows.
                        GroupControlsBar(
                            isVideo = isVideo,
                            isMuted = isMuted,
                            isSpeaker = isSpeaker,
                            isCameraOn = isCameraOn,
                            onToggleMute = { screenModel.toggleMute() },
                            onToggleSpeaker = { screenModel.toggleSpeaker() },
                            onToggleCamera = { screenModel.toggleCamera() },
                            onSwitchCamera = { screenModel.switchCamera() },
                            onHangup = { screenModel.hangup() }
                        )

                        Spacer(modifier = Modifier.height(40.dp))
                    }
                }
            }

            // ====== 全屏模式下不显示最小化按钮 ======
            if (selectedMember == null) {
                // Minimizing pops the screen without calling GroupCallManager.reset, unlike the
                // end-of-call path above.
                CallMinimizeButton(
                    onClick = { AppNavigator.pop() },
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(start = 16.dp, top = 52.dp)
                )
            }
        }

        // ====== 群成员邀请弹窗 ======
        if (showAddMemberPicker) {
            // Each selected group member is reduced to userID, nickname and faceURL for
            // inviteToCall, and the sheet then closes.
            GroupCallMemberPickerSheet(
                members = availableMembers,
                loading = loadingGroupMembers,
                callType = callType,
                onDismiss = { showAddMemberPicker = false },
                onInviteSelected = { selected ->
                    val participants = selected.map { m ->
                        GroupCallParticipant(
                            userID = m.userID,
                            nickname = m.nickname,
                            faceURL = m.faceURL
                        )
                    }
                    GroupCallManager.inviteToCall(participants)
                    showAddMemberPicker = false
                }
            )
        }
    }

    /**
     * 从 GroupCallManager 状态构建成员 UI 列表
     *
     * 规则：
     * - 连接中的成员(connectedParticipants) → isConnected = true
     * - 被邀请但尚未连接的(invitees) → isConnected = false
     * - 呼叫连接中且发起者(inviterID)尚未在列表中时，补充显示发起者
     */
    private fun buildMemberList(
        connected: List<GroupCallParticipant>,
        invitees: List<GroupCallParticipant>,
        inviterID: String,
        callState: RtcCallState,
        inviterInfo: GroupCallParticipant?,
        selfMuted: Boolean,
        selfCameraOn: Boolean
    ): List<GroupCallMemberUI> {
        // Tiles are appended in a fixed order: connected participants first, then pending
        // invitees, then the inviter if needed.
        val result = mutableListOf<GroupCallMemberUI>()
        val myID = AccountManager.currentServerUserId

        // Only the local user's tile takes mute and camera state from the arguments; every other
        // connected tile is shown unmuted with the camera on. For example, with connected [me, B],
        // selfMuted=true and selfCameraOn=false, "me" is muted with the camera off and B is
        // unmuted with the camera on. A blank nickname falls back to the userID.
        connected.forEach { p ->
            result.add(
                GroupCallMemberUI(
                    userID = p.userID,
                    nickname = p.nickname.ifBlank { p.userID },
                    faceURL = p.faceURL,
                    isSelf = (p.userID == myID),
                    isMuted = if (p.userID == myID) selfMuted else false,
                    isCameraOn = if (p.userID == myID) selfCameraOn else true,
                    isConnected = true
                )
            )
        }

        // 已邀请但未连接入频的（排除已在 connected 中的）
        invitees.forEach { inv ->
            if (connected.any { it.userID == inv.userID }) return@forEach
            // The local user is never shown as a pending invitee. An invitee already connected was
            // skipped just above, but duplicate entries inside invitees each still add a tile.
            if (inv.userID != myID) {
                result.add(
                    GroupCallMemberUI(
                        userID = inv.userID,
                        nickname = inv.nickname.ifBlank { inv.userID },
                        faceURL = inv.faceURL,
                        isConnected = false
                    )
                )
            }
        }

        // 发起者显示（仅在连接中且尚未列出时）
        if (inviterID.isNotEmpty()) {
            // The check covers both connected and invitee tiles, so an inviter who appears in
            // either list is not added twice.
            val ownerAlreadyListed = result.any { it.userID == inviterID }
            if (!ownerAlreadyListed) {
                // The inviter is added only while CONNECTING and is marked connected even though
                // they are absent from the connected list; in any other state an unlisted inviter
                // has no tile. With inviterInfo null or a blank nickname, the tile shows inviterID
                // as its name and an empty faceURL.
                if (callState == RtcCallState.CONNECTING) {
                    // 还在等待连接，把发起者显示出来
                    result.add(
                        GroupCallMemberUI(
                            userID = inviterID,
                            nickname = inviterInfo?.nickname?.takeIf { it.isNotBlank() } ?: inviterID,
                            faceURL = inviterInfo?.faceURL ?: "",
                            isConnected = true
                        )
                    )
                }
            }
        }

        // The list is rebuilt on every call, so it has no identity beyond the remember keys that
        // trigger the rebuild.
        return result
    }
}
