/*
 * Shows AI role cards full-screen on black, one card per page of a vertical pager, with chat,
 * voice input, likes, comments and navigation wired into each page. Content builds four screen
 * models (feed list, chat session, comments, history) and local Compose state. The pager's settled
 * page decides which role the chat and history models open, and when more cards are requested.
 * Effects keyed on the pager, sort, pending scroll target, voice-call state and top-screen flag
 * react to changes. A comment sheet is drawn outside the pager while a role id is stored for it.
 */
package com.telravo.app.features.airole.feed

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.platform.LocalContext
import cafe.adriel.voyager.core.model.rememberScreenModel
import com.telravo.app.api.AiRoleApi
import com.telravo.app.core.media.AudioPlayer
import com.telravo.app.core.media.AudioRecorder
import com.telravo.app.core.permission.PermissionManager
import com.telravo.app.core.permission.PermissionType
import com.telravo.app.core.ui.AppToast
import java.io.File
import cafe.adriel.voyager.core.screen.Screen
import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.core.navigation.AppNavigator
import com.telravo.app.core.util.LocalIsTopScreen
import com.telravo.app.features.airole.author.AuthorProfileScreen
import com.telravo.app.features.airole.detail.RoleDetailScreen
import com.telravo.app.features.airole.edit.RoleEditScreen
import com.telravo.app.features.airole.share.AiRoleForwardScreen
import com.telravo.app.features.aivoice.AiVoiceCallManager
import com.telravo.app.features.aivoice.AiVoiceScreen
import com.telravo.app.features.aivoice.AiVoiceState
import kotlinx.coroutines.launch

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.ArrowLeft

/** Minimum voice recording length, in seconds. */
private const val VOICE_MIN_RECORD_SECONDS = 1L

/**
 * AI 角色全屏播放流：竖向翻页，每页一个角色（封面 + 对话 + 操作栏）。
 *
 *  - 传入 [role]：该角色置顶，其后接广场；[singleRole] 时只看这一张
 *  - [embedded]：嵌在发现页「语聊」tab 内，无返回键
 *  - 作者头像 → [AuthorProfileScreen]；通话 → [AiVoiceScreen]
 */
class RoleFeedScreen(
    private val role: AiRoleCard? = null,
    private val canEdit: Boolean = false,
    private val previewMarketplace: Boolean = false,
    private val embedded: Boolean = false,
) : Screen {

    /**
     * Creates a card-first feed with canEdit fixed to false and embedded left false, so singleRole
     * is true here exactly when previewMarketplace is false.
     */
    constructor(card: AiRoleCard, previewMarketplace: Boolean = false) :
        this(role = card, canEdit = false, previewMarketplace = previewMarketplace)

    /** 从「我的角色」/ 分享卡进入时只看这一张。 */
    val singleRole: Boolean get() = role != null && (canEdit || !previewMarketplace) && !embedded

    /** 评论 / 更多等浮层开合回调（嵌入发现页时由外层注入）。 */
    var onOverlayOpenChanged: ((Boolean) -> Unit)? = null

    @Composable
    override fun Content() {
        // The feed model gets initialRole and singleRole through its factory lambda, so these
        // values are only read when Voyager creates the model for this screen.
        val model = rememberScreenModel { RoleFeedScreenModel(initialRole = role, singleRole = singleRole) }
        // Distinct tags give the chat, comment and history models their own entries in Voyager's
        // screen-model store for this screen.
        val chatModel = rememberScreenModel(tag = "role_chat") { RoleChatSessionModel() }
        val commentModel = rememberScreenModel(tag = "role_comment") { RoleCommentModel() }
        // The raw State is kept so it can be handed to the dispose cleanup, while the delegate
        // below is used for reads and writes. An empty string means no comment sheet is open.
        val commentRoleIdState = remember { mutableStateOf("") }
        var commentRoleId by commentRoleIdState
        val historyModel = rememberScreenModel(tag = "role_history") { ChatHistoryModel() }
        val roles = model.roles.collectAsState()
        val sort = model.sort.collectAsState()
        val messages by chatModel.messages.collectAsState()
        val draft by chatModel.draft.collectAsState()
        val sending by chatModel.isSending.collectAsState()
        val error by chatModel.error.collectAsState()
        // rememberUpdatedState lets effects that start once read the latest top-screen flag
        // through isTopNow.value without being restarted.
        val isTopNow = rememberUpdatedState(LocalIsTopScreen.current)
        // Null means no scroll is pending. It is handed to dislikeRole and watched by the effect
        // keyed on its value.
        val pendingScrollTo = remember { mutableStateOf<Int?>(null) }
        // Guards onMore so a second dislike is not launched while one is in flight.
        val dislikeSubmitting = remember { mutableStateOf(false) }
        // Starts at the current sort so the sort effect has a previous value to compare against.
        val lastSort = remember { mutableStateOf(sort.value) }
        val historyExpanded = remember { mutableStateOf(false) }
        val commentOpen = remember { mutableStateOf(false) }
        // One recorder per screen composition. Its amplitude is polled by the page and it is
        // handed to the dispose cleanup.
        val voiceRecorder = remember { AudioRecorder() }
        var voiceTranscribing by remember { mutableStateOf(false) }
        var voicePressHeld by remember { mutableStateOf(false) }
        // Every recording uses this same cache path, which transcription later reads back.
        val voicePath = File(LocalContext.current.cacheDir, "role_voice.m4a").absolutePath
        val scope = rememberCoroutineScope()
        // The pageCount lambda reads roles state, so the pager's page count follows the list size.
        val pagerState = rememberPagerState(pageCount = { roles.value.size })
        val topInset = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
        val bottomInset = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()

        // Runs once on entry, and is skipped entirely when singleRole is true.
        LaunchedEffect(Unit) { if (!singleRole) model.loadFirstPage() }
        // Unit key: the cleanup gets the recorder, chat model and the history, comment-open and
        // comment-id states when Content leaves composition.
        DisposableEffect(Unit) { RoleFeedDisposeCleanup(voiceRecorder, chatModel, historyExpanded, commentOpen, commentRoleIdState) }
        // Keyed on pagerState, so each of these pager effects starts once per pager state rather
        // than on every page change.
        LaunchedEffect(pagerState) { trackSettledPage(pagerState, model, isTopNow) }
        LaunchedEffect(pagerState) { syncTopPage(pagerState, isTopNow, roles) }
        LaunchedEffect(sort.value) { scrollOnSortChange(pagerState, lastSort, sort) }
        LaunchedEffect(pendingScrollTo.value) { scrollToPendingPage(pagerState, pendingScrollTo, roles) }
        LaunchedEffect(pagerState) {
            // snapshotFlow emits a new pair whenever the settled page or the top-screen flag
            // changes, and each pair is passed to the prefetcher built over roles.
            snapshotFlow { pagerState.settledPage to isTopNow.value }.collect(NextCoverPrefetcher(roles))
        }
        DisposableEffect(Unit) { CancelPrefetchOnLeave(isTopNow) }
        val voiceCall by AiVoiceCallManager.state.collectAsState()
        // Restarts when the call state or comment-open flag changes. The boolean is true only for
        // CONNECTING or CONNECTED.
        LaunchedEffect(voiceCall.state, commentOpen.value) {
            stopSpeakingIfCalling(voiceCall.state == AiVoiceState.CONNECTING || voiceCall.state == AiVoiceState.CONNECTED, chatModel, commentOpen)
        }
        // 落定的角色：停留片刻记一次刷到，并在顶层时播放开场白（同一条只播一次）
        val openingPlayer = remember { AudioPlayer().apply { setListener(OpeningPlayerListener()) } }
        // Both start empty and are handed to the greeting and impression helpers along with
        // isTopNow.
        val greetedUrl = remember { mutableStateOf("") }
        val impressedRoleId = remember { mutableStateOf("") }
        // Keyed on the player instance, so its disposal is tied to this remembered player.
        DisposableEffect(openingPlayer) { StopOpeningPlayerDisposable(this, openingPlayer) }
        // Null when the list is empty or the settled page is past its end. The effect below then
        // receives empty strings through orEmpty().
        val settledRole = roles.value.getOrNull(pagerState.settledPage)
        // The player is stopped before the greeting check, and the impression is recorded last.
        // The effect re-runs whenever the settled role or the top-screen flag changes.
        LaunchedEffect(settledRole?.roleId, isTopNow.value) {
            stopPlayerIfNotTop(isTopNow.value, openingPlayer)
            playGreetingIfNeeded(settledRole?.openingAudioUrl.orEmpty(), chatModel, openingPlayer, isTopNow, greetedUrl)
            markRoleImpressed(settledRole?.roleId.orEmpty(), isTopNow, impressedRoleId)
        }
        // 翻到的角色即当前对话对象；接近队尾时续页
        LaunchedEffect(pagerState.settledPage, roles.value.size) {
            // Nothing is opened while no role exists at the settled page.
            val current = roles.value.getOrNull(pagerState.settledPage) ?: return@LaunchedEffect
            chatModel.open(current.roleId)
            historyModel.open(current.roleId)
            // With 10 roles, settling on page 8 (8 >= 10 - 2) calls loadMore, while page 7 does
            // not. Because size is a key, the effect runs again once the list grows.
            if (pagerState.settledPage >= roles.value.size - 2) model.loadMore()
        }

        Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
            // With no roles, the pager is not composed at all.
            if (roles.value.isEmpty()) {
                EmptyState(embedded)
            } else {
                VerticalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                    val card = roles.value[page]
                    // Only the settled page is active. Other pages receive an empty FeedChatUi, so
                    // the chat state shows on one page at a time.
                    val active = page == pagerState.settledPage
                    RoleFeedPage(
                        role = card,
                        topInset = topInset,
                        bottomInset = bottomInset,
                        chat = if (active) FeedChatUi(messages, draft, sending, error) else FeedChatUi(),
                        history = historyModel,
                        historyExpanded = active && historyExpanded.value,
                        imeVisible = false,
                        isTopNow = isTopNow.value,
                        pageActive = active,
                        voiceTranscribing = voiceTranscribing,
                        voiceUnavailable = false,
                        voiceAmplitude = { voiceRecorder.currentAmplitude() },
                        onTalk = { AppNavigator.push(AiVoiceScreen(roleId = card.roleId)) },
                        onDraftChange = chatModel::onDraftChange,
                        onSend = chatModel::send,
                        onEnsureSession = { chatModel.open(card.roleId) },
                        onMore = {
                            if (canEdit || card.isMine) AppNavigator.push(RoleEditScreen(roleId = card.roleId))
                            else if (!dislikeSubmitting.value) {
                                // The flag is set synchronously before launching, so a repeat tap
                                // before the coroutine runs is already rejected.
                                setDislikeSubmitting(dislikeSubmitting, true)
                                scope.launch { dislikeRole(card, this@RoleFeedScreen, model, roles, pendingScrollTo, dislikeSubmitting) }
                            }
                        },
                        onDismissError = chatModel::dismissError,
                        onVoicePressStart = {
                            voicePressHeld = true
                            scope.launch {
                                // voicePressHeld is rechecked after the permission request
                                // returns, so a press released during the request does not start
                                // recording.
                                if (PermissionManager.request(PermissionType.MICROPHONE) && voicePressHeld) voiceRecorder.start(voicePath)
                            }
                        },
                        onVoicePressEnd = { cancelled ->
                            voicePressHeld = false
                            if (cancelled || !voiceRecorder.isRecording) {
                                // A cancelled release, or one where recording never started,
                                // discards the recording instead of stopping it.
                                voiceRecorder.cancel()
                            } else if (voiceRecorder.stop() < VOICE_MIN_RECORD_SECONDS) {
                                // stop()'s result is compared with VOICE_MIN_RECORD_SECONDS (1),
                                // so a result of 0 only shows this toast and nothing is sent.
                                AppToast.show("说话时间太短")
                            } else {
                                // Set before launching, and cleared once the API returns, whatever
                                // the outcome.
                                voiceTranscribing = true
                                scope.launch {
                                    // The whole recording is read into memory and uploaded under a
                                    // fixed file name.
                                    val r = AiRoleApi.transcribeVoice(File(voicePath).readBytes(), "role_voice.m4a")
                                    voiceTranscribing = false
                                    // Only non-blank text is sent as chat. Otherwise the server
                                    // message is shown, or a default retry prompt when that
                                    // message is blank.
                                    if (r.ok && r.text.isNotBlank()) chatModel.sendText(r.text) else AppToast.show(r.message.ifBlank { "没有听清，请再说一次" })
                                }
                            }
                        },
                        onLike = { model.toggleLike(card.roleId) },
                        onComment = {
                            commentRoleId = card.roleId
                            commentOpen.value = true
                            onOverlayOpenChanged?.invoke(true)
                        },
                        onToggleHistory = { historyExpanded.value = !historyExpanded.value },
                        onHistoryCleared = chatModel::onHistoryCleared,
                        onShare = { AppNavigator.push(AiRoleForwardScreen(card)) },
                        onOpenDetail = { AppNavigator.push(RoleDetailScreen(card.roleId)) },
                        onOpenAuthor = {
                            if (card.hasCreator) {
                                // Reached only when hasCreator is true; otherwise tapping the
                                // author does nothing.
                                AppNavigator.push(AuthorProfileScreen(card.ownerUserId, card.creatorDisplayName, card.creatorAvatar))
                            }
                        },
                        onLongPress = {},
                    )
                }
            }
            // Composed after the pager inside the Box, so the back button is drawn above the
            // pages. It is omitted when embedded.
            if (!embedded) TopOverlay(topPadding = topInset, onBack = { AppNavigator.pop() })
        }
        // The sheet sits outside the black Box and exists only while a role id is stored.
        // onDismiss clears the id and reports the overlay as closed.
        if (commentRoleId.isNotEmpty()) {
            // The id is captured at composition, so count updates go to the role the sheet was
            // opened for.
            val id = commentRoleId
            RoleCommentSheet(
                roleId = id,
                model = commentModel,
                onCountChanged = { model.applyInteract(id, commentCount = it) },
                onDismiss = {
                    commentRoleId = ""
                    commentOpen.value = false
                    onOverlayOpenChanged?.invoke(false)
                },
            )
        }
    }

    /**
     * Each helper reads or writes the State passed in. setDislikeSubmitting is the one Content
     * calls directly before launching a dislike.
     */
    companion object {
        fun roles(roles: State<List<AiRoleCard>>): List<AiRoleCard> = roles.value
        fun rolesNow(rolesNow: State<List<AiRoleCard>>): List<AiRoleCard> = rolesNow.value
        fun isTopNow(isTopNow: State<Boolean>): Boolean = isTopNow.value
        fun sort(sort: State<String>): String = sort.value
        fun lastSort(lastSort: MutableState<String>): String = lastSort.value
        fun setLastSort(lastSort: MutableState<String>, value: String) { lastSort.value = value }
        fun pendingScrollTo(pendingScrollTo: MutableState<Int?>): Int? = pendingScrollTo.value
        fun setPendingScrollTo(pendingScrollTo: MutableState<Int?>, value: Int?) { pendingScrollTo.value = value }
        fun setDislikeSubmitting(dislikeSubmitting: MutableState<Boolean>, value: Boolean) { dislikeSubmitting.value = value }
    }
}

/**
 * Top padding is 6dp plus the status-bar inset; for example, a 24dp inset puts the back button
 * 30dp from the top edge.
 */
@Composable
private fun TopOverlay(topPadding: Dp, onBack: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 14.dp, top = 6.dp + topPadding, end = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            FeedIconButton(icon = Iconsax.Outline.ArrowLeft, contentDescription = "返回",
                onClick = onBack)
        }
    }
}

/**
 * Centered placeholder shown in place of the pager when the role list is empty, in white at
 * reduced alpha.
 */
@Composable
internal fun EmptyState(embedded: Boolean) {
    Box(modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text(text = "还没有人发布角色",
                color = Color.White.copy(alpha = 0.7f), fontSize = 15.sp)
            Spacer(Modifier.height(6.dp))
            // The hint text depends on embedded: one version for the embedded tab, and another
            // pointing to the "+" button.
            val hint = if (embedded) "去「我的」→ 更多服务 →「AI作品」"
            else "点右上角「+」，成为第一个"
            Text(text = hint,
                color = Color.White.copy(alpha = 0.4f), fontSize = 12.sp,
                textAlign = TextAlign.Center)
        }
    }
}
