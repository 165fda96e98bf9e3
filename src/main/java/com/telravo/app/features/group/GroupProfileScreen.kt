/*
 * Shows a group's profile page and sends each tap to chat settings, the full member list, friend
 * invite, a member's profile, or joining and entering the group chat. The screen model owns the
 * profile, applying, applied and joined flows, and Content recomposes whenever any of them emits.
 * Navigation targets get one group ID, taken from the constructor's openimGroupId, then
 * profile.imGroupID, then profile.groupID. Entering the chat looks up a conversation by session
 * type 3, then type 2, asynchronously, and then tries synchronous lookups before pushing
 * ChatScreen.
 */
package com.telravo.app.features.group

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.model.FriendSource
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.theme.AppTheme
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.chat.ChatScreen
import com.telravo.app.features.group.members.AllMembersScreen
import com.telravo.app.features.group.widgets.GroupProfileActionBar
import com.telravo.app.features.group.widgets.GroupProfileInfoSection
import com.telravo.app.features.group.widgets.GroupProfileMembersSection
import com.telravo.app.features.group.widgets.GroupProfileTopBar
import com.telravo.app.features.group.widgets.GroupProfileTopicsSection
import com.telravo.app.features.profile.FriendProfileScreen
import com.telravo.app.openim.OpenIMConversationInfo
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMConversationParser
import com.telravo.app.openim.OpenIMLoginCallback

/**
 * 群资料页（Voyager Screen 入口）。
 */
class GroupProfileScreen(
    private val groupID: String,
    private val groupName: String,
    private val faceURL: String = "",
    private val memberCount: Int = 0,
    private val introduction: String = "",
    private val isJoined: Boolean = false,
    private val openimGroupId: String = ""
) : Screen {

    @Composable
    override fun Content() {
        // currentOrThrow throws when this screen is composed outside a Voyager navigator, so
        // Content only works when it is hosted by one.
        val navigator = LocalNavigator.currentOrThrow
        // The model is built once per screen instance, so the constructor values only seed it;
        // openimGroupId is not passed in and is read only inside Content.
        val screenModel = rememberScreenModel {
            GroupProfileScreenModel(
                rawGroupID = groupID,
                groupName = groupName,
                faceURL = faceURL,
                memberCount = memberCount,
                introduction = introduction,
                isJoined = isJoined
            )
        }

        // Each collected flow becomes Compose state, so an emission from the model recomposes this
        // screen and recomputes the group IDs below.
        val profile by screenModel.profile.collectAsState()
        val isApplying by screenModel.isApplying.collectAsState()
        val hasApplied by screenModel.hasApplied.collectAsState()
        val isJoinedState by screenModel.isJoined.collectAsState()

        // 群 ID 依次取：传入的 openimGroupId、profile.imGroupID、profile.groupID
        val effectiveOpenIMGroupId = if (openimGroupId.isNotEmpty()) openimGroupId else profile.imGroupID
        // Recomputed on every recomposition, so it follows profile once the model loads it. Chat
        // settings, member list, invite and entering the chat all use this ID.
        val effectiveJoinGroupId = effectiveOpenIMGroupId.ifEmpty { profile.groupID }

        // 先按群会话（3）查找，再按超级群（2）查找，都失败时用同步方法兜底
        fun enterGroupChat(imGroupID: String, onReady: (String, String, Int) -> Unit) {
            // The lookup is asynchronous, and onReady runs from the callback rather than before
            // enterGroupChat returns; a null result or an empty conversationID moves on to the
            // type 2 lookup.
            tryGetOneConversation(imGroupID, sessionType = 3) { main ->
                if (main != null && main.conversationID.isNotEmpty()) {
                    // Logging happens only when AppConfig.App.debug is set.
                    if (AppConfig.App.debug) {
                        println("🟢 [GroupProfile] enterGroupChat type=3 ok cid=${main.conversationID} gid=${main.groupID}")
                    }
                    // The conversation's own groupID is preferred, and the requested ID is used
                    // when the SDK leaves it empty.
                    onReady(
                        main.conversationID,
                        if (main.groupID.isNotEmpty()) main.groupID else imGroupID,
                        main.conversationType
                    )
                } else {
                    // This second request is sent only after the type 3 lookup has reported
                    // failure, so the two never run at once.
                    tryGetOneConversation(imGroupID, sessionType = 2) { secondary ->
                        if (secondary != null && secondary.conversationID.isNotEmpty()) {
                            if (AppConfig.App.debug) {
                                println("🟢 [GroupProfile] enterGroupChat type=2 ok cid=${secondary.conversationID} gid=${secondary.groupID}")
                            }
                            onReady(
                                secondary.conversationID,
                                if (secondary.groupID.isNotEmpty()) secondary.groupID else imGroupID,
                                secondary.conversationType
                            )
                        } else {
                            if (AppConfig.App.debug) {
                                println("🟡 [GroupProfile] enterGroupChat 均失败，回退同步方法 imGroupID=$imGroupID")
                            }
                            // runCatching turns a thrown exception into null, and orEmpty turns
                            // that into "", so a failure and a missing conversation are treated
                            // alike.
                            val main2 = runCatching {
                                OpenIMConversationManager.getConversationIDBySessionType(imGroupID, 3)
                            }.getOrNull().orEmpty()
                            // A non-empty type 3 ID from the synchronous call is used directly,
                            // with the requested group ID and type 3.
                            if (main2.isNotEmpty()) {
                                onReady(main2, imGroupID, 3)
                            } else {
                                val sec2 = runCatching {
                                    OpenIMConversationManager.getConversationIDBySessionType(imGroupID, 2)
                                }.getOrNull().orEmpty()
                                // onReady is always called in the end; for example, with imGroupID
                                // "123" and both synchronous lookups empty, it gets ("sg_123",
                                // "123", 3), while a non-empty type 2 ID is passed with type 2.
                                onReady(
                                    sec2.ifEmpty { "sg_$imGroupID" },
                                    imGroupID,
                                    if (sec2.isNotEmpty()) 2 else 3
                                )
                            }
                        }
                    }
                }
            }
        }

        // The column stacks the top bar, a weighted scroll area, and the action bar, so the bar
        // stays at the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(AppTheme.GroupProfile.screenBg)
        ) {
            // Chat settings get effectiveJoinGroupId as read at the moment of the tap, so a
            // profile loaded later changes the target.
            GroupProfileTopBar(
                onBackClick = { navigator.pop() },
                onChatSettingsClick = {
                    val targetGroupId = effectiveJoinGroupId
                    navigator.push(GroupChatSettingsScreen(targetGroupId, ""))
                }
            )

            // weight(1f) gives the middle box all the height the two bars leave, so long content
            // scrolls instead of pushing the action bar off screen.
            Box(modifier = Modifier.weight(1f)) {
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .verticalScroll(rememberScrollState())
                        .padding(bottom = 40.dp)
                ) {
                    // The info section gets the whole profile and redraws with every profile
                    // emission.
                    GroupProfileInfoSection(profile = profile)

                    Spacer(modifier = Modifier.height(16.dp))

                    val activeMembers = profile.activeMembers
                    // The add button appears when the group config invite flag is exactly "Y" or
                    // when isGroupManagerRole accepts the viewer's memberType; any other config
                    // value relies on the role check.
                    val canInviteMember =
                        profile.configInvite == "Y" ||
                            isGroupManagerRole(profile.memberType)

                    // Every callback reads profile and effectiveJoinGroupId when it is tapped, so
                    // each uses the latest loaded values.
                    GroupProfileMembersSection(
                        members = activeMembers,
                        onViewAll = {
                            navigator.push(
                                AllMembersScreen(
                                    groupId = effectiveJoinGroupId,
                                    currentMemberType = profile.memberType,
                                    canViewBusinessCard = profile.canViewBusinessCard
                                )
                            )
                        },
                        onAddMember = {
                            navigator.push(SelectFriendsScreen(groupId = effectiveJoinGroupId))
                        },
                        onMemberClick = { member ->
                            val blocked = shouldBlockByMemberProtection(
                                viewerType = profile.memberType,
                                targetType = member.memberType,
                                canViewBusinessCard = profile.canViewBusinessCard
                            )
                            if (blocked) {
                                // When shouldBlockByMemberProtection returns true, a toast is
                                // shown and the return leaves only this lambda, so no profile
                                // screen is pushed.
                                AppToast.show("已开启群成员保护，无法查看非好友资料")
                                return@GroupProfileMembersSection
                            }
                            navigator.push(
                                FriendProfileScreen(
                                    peerUserID = member.userID,
                                    faceURL = member.faceURL,
                                    source = FriendSource.GROUP
                                )
                            )
                        },
                        showAddButton = canInviteMember
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    // Topics come straight from the profile and are shown under the member section
                    // inside the same scroll area.
                    GroupProfileTopicsSection(topics = profile.topics)
                }
            }

            // The bar's label and state depend on the joined, applying and applied flags, and one
            // click handler chooses between entering the chat and applying.
            GroupProfileActionBar(
                isJoined = isJoinedState,
                isApplying = isApplying,
                hasApplied = hasApplied,
                onActionClick = {
                    if (isJoinedState) {
                        // 进入群聊同样依次取：传入的 openimGroupId、profile.imGroupID、profile.groupID
                        val targetGroupId = effectiveJoinGroupId
                        // Pushing waits for onReady, so the chat screen opens only after the
                        // conversation lookup chain finishes; an empty returned groupID falls back
                        // to the target ID.
                        enterGroupChat(targetGroupId) { cid, gid, cType ->
                            navigator.push(
                                ChatScreen(
                                    conversationID = cid,
                                    userID = null,
                                    groupID = gid.ifEmpty { targetGroupId },
                                    showName = profile.groupName,
                                    faceURL = profile.faceURL,
                                    conversationType = cType,
                                    memberCount = profile.memberCount
                                )
                            )
                        }
                    } else {
                        // Applying is left to the model, and the isApplying and hasApplied flows
                        // it updates come back into the bar through recomposition.
                        screenModel.applyJoin()
                    }
                }
            )
        }
    }

    /**
     * 按会话类型拉取单个会话，失败时回调 null。
     */
    private fun tryGetOneConversation(
        sourceID: String,
        sessionType: Int,
        onResult: (OpenIMConversationInfo?) -> Unit
    ) {
        // Exactly one of the two overrides reports back, so onResult is called once per request
        // whether it succeeds or fails.
        OpenIMConversationManager.getOneConversation(sourceID, sessionType, object : OpenIMLoginCallback {
            override fun onSuccess(data: String?) {
                // The parsed value is passed on unchanged, and the caller treats a null or an
                // empty conversationID as not found.
                val info = OpenIMConversationParser.parseConversation(data)
                onResult(info)
            }

            // Errors are reported as null, so the caller's fallback chain continues.
            override fun onError(code: Int, error: String) {
                if (AppConfig.App.debug) {
                    println("🟡 [GroupProfile] getOneConversation 失败 sessionType=$sessionType: $code $error")
                }
                onResult(null)
            }
        })
    }
}
