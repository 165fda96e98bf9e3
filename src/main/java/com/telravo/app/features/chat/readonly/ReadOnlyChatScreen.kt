/*
 * Shows a conversation opened at one anchor message. A screen model supplies messages, peer info,
 * draft text and mute state as flows, and the composable collects them into state. After the first
 * load, the anchor ID goes to the message list as a highlight target. When the list reports the
 * highlight done, the target is cleared and anchorPositioned becomes true, which starts a scroll
 * observer that asks the model for older or newer pages near either end. The top bar fades with
 * scroll, the bottom bar edits and sends text through the model, and three small composables draw
 * the loading, empty and paging-indicator states.
 */
package com.telravo.app.features.chat.readonly

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.AppConfigApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.notification.ChatScreenTracker
import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.ui.clearFocusOnTap
import com.telravo.app.core.util.localIsTopScreen
import com.telravo.app.features.chat.ChatType
import com.telravo.app.features.chat.MessageRecordDetailScreen
import com.telravo.app.features.chat.widgets.ChatBottomBar
import com.telravo.app.features.chat.widgets.ChatMessageList
import com.telravo.app.features.chat.widgets.ChatTopBar
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * 只读聊天页面
 *
 * 自动高亮锚点消息，并支持上下翻页加载更多消息。
 * - isTopScreen 变化时进入/离开 ChatScreenTracker
 */
class ReadOnlyChatScreen(
    private val conversationID: String,
    /** 需要高亮的锚点消息ID */
    private val anchorClientMsgID: String,
    private val title: String = "",
    private val faceURL: String = "",
    private val conversationType: Int = 1,
    private val selfFaceUrl: String = "",
    private val initialDraftText: String = ""
) : Screen {
    /**
     * Builds the read-only chat UI. All data comes from the screen model's flows, while the anchor
     * highlight and positioning state live in local remembered state.
     */
    @Composable
    override fun Content() {
        // currentOrThrow fails if this screen is composed outside a Voyager Navigator. The
        // navigator is used for going back and for opening merged records.
        val navigator = LocalNavigator.currentOrThrow
        // 会话类型 2、3 为群聊
        val isGroupChat = conversationType == 2 ||
            conversationType == 3

        // rememberScreenModel runs this factory only when no model exists yet for this screen, so
        // the model and its loaded pages survive recomposition.
        val screenModel = rememberScreenModel {
            ReadOnlyChatScreenModel(
                conversationID = conversationID,
                anchorClientMsgID = anchorClientMsgID,
                isGroup = isGroupChat,
                initialTitle = title,
                initialFaceURL = faceURL,
                initialDraftText = initialDraftText
            )
        }

        // 当前屏幕是否在顶部
        val isTopScreen = localIsTopScreen.current

        // 进入/离开 ChatScreenTracker
        DisposableEffect(conversationID, isTopScreen) {
            // Keyed on isTopScreen: on each change the previous effect's onDispose calls leave
            // first, then this branch runs. As a result, the conversation stays entered in the
            // tracker only while this screen is on top.
            if (isTopScreen) {
                ChatScreenTracker.enter(conversationID)
            } else {
                ChatScreenTracker.leave(conversationID)
            }
            onDispose {
                // Runs on every key change and when the screen leaves composition, so the tracker
                // does not keep this conversation after the screen is gone.
                ChatScreenTracker.leave(conversationID)
            }
        }

        // 离开页面时保存草稿
        DisposableEffect(conversationID) {
            onDispose {
                // Saves whatever draft the model holds when the screen is disposed; the back
                // button also calls saveDraft before popping.
                screenModel.saveDraft()
            }
        }

        // Each collectAsState turns a model flow into Compose state. Because these are delegated
        // locals, the collectors in the LaunchedEffects below read the current flag values at each
        // emission, not a captured copy.
        val messages by screenModel.messages.collectAsState()
        val isLoading by screenModel.isLoading.collectAsState()
        val initialLoaded by screenModel.initialLoaded.collectAsState()
        val hasMoreOlder by screenModel.hasMoreOlder.collectAsState()
        val hasMoreNewer by screenModel.hasMoreNewer.collectAsState()
        val peerName by screenModel.peerName.collectAsState()
        val peerFaceURL by screenModel.peerFaceURL.collectAsState()
        val peerSubtitle by screenModel.peerSubtitle.collectAsState()
        val isPeerVip by screenModel.isPeerVip.collectAsState()
        val peerVipLevel by screenModel.peerVipLevel.collectAsState()
        val isGroupOwnerVip by screenModel.isGroupOwnerVip.collectAsState()
        val inputText by screenModel.inputText.collectAsState()
        val isMuted by screenModel.isMuted.collectAsState()
        val muteReason by screenModel.muteReason.collectAsState()
        val focusManager = LocalFocusManager.current
        val messageListState = rememberLazyListState()
        val scope = rememberCoroutineScope()

        // derivedStateOf recomposes readers only when the computed fraction changes, not on every
        // scroll pixel. Example: index 0 with offset 150 gives 150 / 300 = 0.5; any first index of
        // 1 or more gives at least 1 and is clamped to 1.
        val scrollFraction by remember {
            derivedStateOf {
                val firstIdx = messageListState.firstVisibleItemIndex
                val firstOff = messageListState.firstVisibleItemScrollOffset
                ((firstIdx * 300 + firstOff) / 300f).coerceIn(0f, 1f)
            }
        }

        // ── 锚点定位状态 ────────────────────────────────────────────────
        // 是否已定位到锚点消息
        var anchorPositioned by remember { mutableStateOf(false) }

        // 高亮目标消息ID
        var highlightMsgID by remember { mutableStateOf("") }

        // 首次加载后触发锚点高亮
        LaunchedEffect(initialLoaded, messages.size, anchorClientMsgID) {
            // Sets the highlight at most once. highlightMsgID.isBlank() blocks a repeat while a
            // highlight is pending, and anchorPositioned blocks it after the list reports done.
            // With a blank anchor ID or no messages nothing is set, so anchorPositioned stays
            // false and the paging observer below does not start.
            if (initialLoaded && !anchorPositioned && highlightMsgID.isBlank() && anchorClientMsgID.isNotBlank() && messages.isNotEmpty()) {
                // hasAnchor only feeds the debug log; the target is set whether or not the anchor
                // is among the loaded messages.
                val hasAnchor = messages.any { it.clientMsgID == anchorClientMsgID }
                if (AppConfig.App.debug) {
                    println("🟢 [ReadOnlyChatScreen] highlight trigger: anchorID=$anchorClientMsgID, msgSize=${messages.size}, hit=$hasAnchor, firstMsg=${messages.firstOrNull()?.clientMsgID}, lastMsg=${messages.lastOrNull()?.clientMsgID}")
                }
                // Passing this ID to ChatMessageList starts its highlight; onHighlightDone later
                // clears it and sets anchorPositioned to true.
                highlightMsgID = anchorClientMsgID
            } else if (AppConfig.App.debug) {
                println("🔵 [ReadOnlyChatScreen] highlight skip: initialLoaded=$initialLoaded, anchorPositioned=$anchorPositioned, highlightTarget=[$highlightMsgID], anchorID=[$anchorClientMsgID], msgSize=${messages.size}")
            }
        }

        // anchorPositioned 变为 true 后启动翻页监听
        LaunchedEffect(anchorPositioned, initialLoaded) {
            // Paging waits until the anchor has been highlighted, so no page load runs while the
            // list is still settling on the anchor.
            if (!anchorPositioned || !initialLoaded) return@LaunchedEffect
            // snapshotFlow emits whenever the first visible index, last visible index or total
            // item count changes; distinctUntilChanged drops repeats of the same triple.
            snapshotFlow {
                val layoutInfo = messageListState.layoutInfo
                Triple(
                    messageListState.firstVisibleItemIndex,
                    layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1,
                    layoutInfo.totalItemsCount
                )
            }.distinctUntilChanged()
                .collect { (firstIdx, lastIdx, totalCount) ->
                    if (totalCount <= 0) return@collect
                    // 向上翻页（更旧消息）
                    if (firstIdx <= 3 && hasMoreOlder && !isLoading) {
                        // Loads older messages when the first visible item is within four items of
                        // the top (index 0 to 3), the model reports more older messages, and no
                        // load is running.
                        screenModel.loadMoreOlder()
                    }
                    // 向下翻页（更新消息）
                    if (lastIdx >= 0 && totalCount - 1 - lastIdx <= 3 && hasMoreNewer && !isLoading) {
                        // Near-bottom check: with 50 items and last visible index 46, 50 - 1 - 46
                        // = 3, so newer messages load. A lastIdx of -1 (nothing visible) is
                        // skipped.
                        screenModel.loadMoreNewer()
                    }
                }
        }

        MaterialTheme {
            // clearFocusOnTap lets a tap anywhere on the screen drop focus from the input field.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(ChatTheme.Background.baseColor)
                    .clearFocusOnTap(focusManager)
            ) {
                // Stacks the top bar, the list area weighted to take the remaining height, and the
                // bottom bar once loading is done.
                Column(modifier = Modifier.fillMaxSize()) {
                    // 顶栏
                    ChatTopBar(
                        chatType = if (isGroupChat) ChatType.GROUP else ChatType.PERSONAL,
                        userName = peerName,
                        groupName = if (isGroupChat) peerName else "",
                        faceURL = peerFaceURL,
                        subtitle = peerSubtitle,
                        onBack = { screenModel.saveDraft(); navigator.pop() },
                        scrollFraction = scrollFraction,
                        onAvatarClick = {},
                        isPeerVip = isPeerVip,
                        peerVipLevel = peerVipLevel,
                        isGroupOwnerVip = isGroupOwnerVip
                    )

                    // 消息列表
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                    ) {
                        // Three states: a spinner until the first load finishes, an empty hint if
                        // it finished with no messages, otherwise the list. In the list every
                        // editing callback is null, and only merge-record taps are handled. They
                        // open the record titled by its own title, else its text, else a default
                        // label.
                        if (!initialLoaded) {
                            // 首次加载完成前显示加载状态
                            LoadingHint()
                        } else if (messages.isEmpty()) {
                            EmptyHint()
                        } else {
                            // 消息列表
                            ChatMessageList(
                                messages = messages,
                                selfFaceUrl = selfFaceUrl,
                                peerFaceUrl = peerFaceURL,
                                showRead = AppConfigApi.canShowReadReceipt(isPeerVip),
                                listState = messageListState,
                                onResend = null,
                                onRetract = null,
                                onRetractEdited = null,
                                onUserClick = null,
                                onDelete = null,
                                onForward = null,
                                onReply = null,
                                onEdit = null,
                                isMultiSelectMode = false,
                                selectedMsgIDs = emptySet(),
                                onToggleSelect = null,
                                onMergeRecordClick = { msg ->
                                    val recordTitle = msg.mergeRecordTitle.ifBlank { msg.text.ifBlank { "聊天记录" } }
                                    navigator.push(MessageRecordDetailScreen(recordTitle, msg.mergeRecordItems))
                                },
                                showPinBanner = false,
                                highlightTargetMsgID = highlightMsgID,
                                onHighlightDone = { highlightMsgID = ""; anchorPositioned = true },
                                disableInput = true
                            )

                            // 加载指示器
                            if (isLoading) {
                                // Drawn over the top of the list while a page load is running.
                                LoadingStrip(Alignment.TopCenter)
                            }
                        }
                    }

                    // 底部输入栏
                    if (initialLoaded) {
                        // The bottom bar appears only after the first load. It is disabled, with
                        // muteReason as its hint, while isMuted is true.
                        ChatBottomBar(
                            inputText = inputText,
                            onInputChanged = { screenModel.onInputChanged(it) },
                            onSend = {
                                screenModel.sendText {
                                    // Runs once sendText calls back. It scrolls to index count -
                                    // 1, the last item, and does nothing when the list has no
                                    // items.
                                    scope.launch {
                                        val count = messageListState.layoutInfo.totalItemsCount
                                        if (count > 0) messageListState.animateScrollToItem(count - 1)
                                    }
                                }
                            },
                            onEmojiClick = { AppToast.show("请进入聊天页面使用表情面板") },
                            quotedMessage = null,
                            onQuoteClose = {},
                            disabled = isMuted,
                            disabledHint = muteReason
                        )
                    }
                }
            }
        }
    }
}

/**
 * Full-size, centered spinner with a caption, shown until the first load completes.
 */
@Composable
internal fun LoadingHint() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(28.dp),
                color = Color(0xFF6366F1),
                strokeWidth = 2.5.dp
            )
            Spacer(Modifier.height(10.dp))
            Text(
                text = "正在加载消息上下文…",
                color = Color(0xFF8A8A8E),
                fontSize = 13.sp
            )
        }
    }
}

/**
 * Centered text shown when the first load finished but returned no messages.
 */
@Composable
internal fun EmptyHint() {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = "未找到该消息的上下文",
            color = Color(0xFF8A8A8E),
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/**
 * The outer full-size Box only positions the strip by alignment, and the inner full-width Box
 * centers a small spinner with vertical padding. The screen calls it with TopCenter while
 * isLoading is true.
 */
@Composable
internal fun LoadingStrip(alignment: Alignment) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = alignment
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(PaddingValues(vertical = 6.dp)),
            contentAlignment = Alignment.Center
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color(0xFF6366F1),
                strokeWidth = 2.dp
            )
        }
    }
}
