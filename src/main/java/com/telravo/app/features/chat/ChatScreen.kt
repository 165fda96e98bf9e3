/*
 * Renders one conversation screen for single, group, system-account and shop-service chats, with
 * the navigator key built from the conversation ID. Content creates a ChatScreenModel once,
 * collects its StateFlows and redraws from them. User actions on the top bar, message list, bottom
 * bar and sheets either call the model or push another screen. Model calls mostly run on
 * screenModelScope, so they outlive the composition. Disposable effects tie the chat tracker, the
 * push scene and draft saving to the screen's lifetime and to whether it is on top, while
 * remembered local state picks the open panel, picker, dialog or sheet.
 */
package com.telravo.app.features.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.model.rememberScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.core.screen.ScreenKey
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.telravo.app.api.AppConfigApi
import com.telravo.app.api.ChatExtensionManager
import com.telravo.app.api.EmojiApi
import com.telravo.app.api.model.CallType
import com.telravo.app.api.model.ChatExtension
import com.telravo.app.api.ShopApi
import com.telravo.app.api.model.ShopServiceSession
import com.telravo.app.features.rtc.CallScreen
import com.telravo.app.features.rtc.GroupCallManager
import com.telravo.app.features.rtc.GroupInCallScreen
import com.telravo.app.features.rtc.RtcCallManager
import com.telravo.app.core.media.AudioRecorder
import com.telravo.app.core.notification.ChatScreenTracker
import com.telravo.app.core.notification.PushSceneTracker
import com.telravo.app.core.ui.rememberKeyboardDismisser
import com.telravo.app.core.theme.ChatTheme
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.upload.OssUploadResult
import com.telravo.app.core.upload.OssUploader
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.core.util.localIsTopScreen
import com.telravo.app.features.chat.contactcard.ContactCardPayload
import com.telravo.app.features.chat.contactcard.ContactCardPickerScreen
import com.telravo.app.features.chat.emoji.EmojiPanel
import com.telravo.app.features.chat.emoji.EmojiResourceManager
import com.telravo.app.features.chat.readonly.LoadingStrip
import com.telravo.app.features.chat.shopgoods.ShopGoodsPickerScreen
import com.telravo.app.features.chat.shoporder.ShopOrderPickerScreen
import com.telravo.app.features.chat.widgets.AtMemberUI
import com.telravo.app.features.chat.widgets.ChatBottomBar
import com.telravo.app.features.chat.widgets.ChatEmptyHint
import com.telravo.app.features.chat.widgets.ChatHistorySkeleton
import com.telravo.app.features.chat.widgets.SystemAccountInputBar
import com.telravo.app.features.chat.widgets.ChatMessageList
import com.telravo.app.features.chat.widgets.ChatPlusPanel
import com.telravo.app.features.chat.widgets.ChatTopBar
import com.telravo.app.features.chat.widgets.PlusEntry
import com.telravo.app.features.chat.widgets.VoiceRecordOverlay
import com.telravo.app.features.chat.widgets.VoiceRecordState
import com.telravo.app.features.chat.widgets.picker.IosStyleImagePickerSheet
import com.telravo.app.features.chat.widgets.picker.MediaType
import com.telravo.app.features.chat.widgets.picker.PhotoBytesLoader
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.chat.widgets.plusEntryAlbum
import com.telravo.app.features.chat.widgets.plusEntryCall
import com.telravo.app.features.chat.widgets.plusEntryCamera
import com.telravo.app.features.chat.widgets.plusEntryContact
import com.telravo.app.features.chat.widgets.plusEntryGift
import com.telravo.app.features.chat.widgets.GiftBottomSheet
import com.telravo.app.openim.OpenIMGroupMembersInfo
import com.telravo.app.features.chat.widgets.plusEntryLocation
import com.telravo.app.features.chat.widgets.plusEntryOf
import com.telravo.app.features.chat.widgets.plusEntryShopGoods
import com.telravo.app.features.chat.widgets.plusEntryShopOrder
import com.telravo.app.features.bubblecircle.BubbleCircleScreen
import com.telravo.app.features.drama.ShortDramaData
import com.telravo.app.features.forward.ForwardScreen
import com.telravo.app.features.groupbuy.GroupBuyDealDetailScreen
import com.telravo.app.features.groupbuy.GroupBuyOrderDetailScreen
import com.telravo.app.features.groupbuy.GroupBuyVoucherQrScreen
import com.telravo.app.features.shop.ShopGoodsDetailScreen
import com.telravo.app.features.shop.ShopOrderDetailScreen
import com.telravo.app.features.group.GroupProfileScreen
import com.telravo.app.features.locationdisplay.LocationDisplayScreen
import com.telravo.app.features.locationdisplay.LocationMarker
import com.telravo.app.features.profile.FriendProfileScreen
import com.telravo.app.features.profile.favorites.FavoriteScreen
import com.telravo.app.features.redpacket.RedPacketDetailGroupV2Screen
import com.telravo.app.features.redpacket.RedPacketDetailScreen
import com.telravo.app.features.redpacket.RedPacketPayload
import com.telravo.app.features.redpacket.RedPacketClaimResult
import com.telravo.app.features.redpacket.RedPacketOpenDialog
import com.telravo.app.features.redpacket.RedPacketScreen
import com.telravo.app.features.reward.RewardSheet
import com.telravo.app.features.transfer.TransferClaimStore
import com.telravo.app.features.transfer.TransferPayload
import com.telravo.app.features.transfer.TransferReceiptScreen
import com.telravo.app.features.transfer.TransferScreen
import kotlinx.coroutines.launch

private const val PANEL_SWAP_DURATION_MS = 250
private const val CHAT_SKELETON_GRACE_MS = 300L
/**
 * Links whose server extension only supplies the name and icon of a fixed entry; buildPlusEntries
 * skips them when mapping extensions to actions, so they never appear twice.
 */
internal val SKIN_ONLY_PLUS_LINKS_WITH_FIXED_POSITION = setOf(
    "/camera", "/image_picker", "/shop_goods", "/shop_order",
)
/**
 * Links dropped from the plus panel in shop-service conversations, even when the server sends
 * them.
 */
internal val SHOP_SERVICE_HIDDEN_PLUS_LINKS = setOf(
    "/MapPicker", "/contact_card", "/favorites", "/audio_video_call",
)

/**
 * 聊天页（单聊 / 群聊 / 系统号 / 商家客服会话）。
 *
 * 顶栏、消息列表、输入栏与「+」面板、表情面板；消息的各类点击打开对应页面
 * （红包详情、转账收款、名片、位置、合并记录、转发等），发送逻辑在 [ChatScreenModel]。
 *
 * 位置参数顺序：会话 ID、对方 userID、群 ID、显示名、头像、会话类型（1 单聊，2/3 群聊）。
 */
data class ChatScreen(
    val conversationID: String,
    val userID: String? = "",
    val groupID: String? = "",
    val showName: String = "",
    val faceURL: String = "",
    val conversationType: Int = 1,
    /** 进入时的草稿（会话列表带入） */
    val draftText: String = "",
    /** 从消息搜索进入时要定位高亮的消息 */
    val targetClientMsgID: String = "",
    val memberCount: Int = 0,
    /** 商家 / 团购客服会话的对端 userID */
    val merchantServicePeerUserId: String = "",
    /** 店铺客服会话的店铺 ID（大于 0 时显示商品 / 订单入口） */
    val storefrontId: Long = 0L,
) : Screen {

    // Alias of conversationID, read by the screen key, the model, the trackers and
    // ChatLeaveDisposable at dispose time.
    val conversationId: String get() = conversationID

    // Two ChatScreen instances with the same conversation ID get the same key, whatever their
    // other fields.
    override val key: ScreenKey get() = "ChatScreen_$conversationId"

    // Types 2 and 3 are both treated as group chats; any other value, including the default 1, is
    // a single chat.
    private val isGroup: Boolean get() = conversationType == 2 || conversationType == 3

    /** 把相册里选中的图片上传为收藏表情。 */
    internal suspend fun handleEmojiUpload(item: PhotoItem) {
        // A null result ends the upload with a toast before the favorite upload is begun, so begin
        // and end stay paired.
        val bytes = PhotoBytesLoader.loadBytes(item.id) ?: run {
            AppToast.show("图片读取失败")
            return
        }
        // The matching endFavoriteUpload sits in finally, so it runs after success, after a failed
        // upload and after an exception or cancellation.
        EmojiResourceManager.beginFavoriteUpload(item.id)
        try {
            // The file name carries the current time in milliseconds, which keeps repeated uploads
            // from sharing one name.
            val result = OssUploader.uploadImage(bytes, "emoji_${currentTimeMillis()}.jpg")
            if (result is OssUploadResult.Success) {
                // The favorite is registered with an empty name and the uploaded URL, and the
                // emoji resources are refreshed only after this call returns.
                EmojiApi.addFavorite(name = "", url = result.url, fileType = "image")
                EmojiResourceManager.refresh()
            } else {
                AppToast.show("上传失败，请重试")
            }
        } finally {
            EmojiResourceManager.endFavoriteUpload()
        }
    }

    @Composable
    override fun Content() {
        // Throws when the screen is shown outside a Voyager navigator.
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()
        val clipboard = LocalClipboardManager.current
        // The factory runs once per screen instance, so the constructor fields are read only at
        // creation and later changes reach the model only through its own flows.
        val model = rememberScreenModel {
            ChatScreenModel(
                conversationID = conversationId,
                peerUserID = userID.orEmpty(),
                peerGroupID = groupID.orEmpty(),
                conversationType = conversationType,
                initialName = showName,
                initialFaceURL = faceURL,
                initialDraft = draftText,
                merchantServicePeerUserId = merchantServicePeerUserId,
            )
        }
        val isTopScreen = localIsTopScreen.current
        // Keyed on isTopScreen, so pushing another screen on top disposes this effect and calls
        // leave, and coming back re-enters; enter is skipped while the screen is covered, but the
        // returned disposable still calls leave.
        DisposableEffect(conversationId, isTopScreen) {
            if (isTopScreen) ChatScreenTracker.enter(conversationId)
            ChatLeaveDisposable(this@ChatScreen)
        }
        // Saves the draft whenever the screen leaves composition or the conversation ID changes;
        // the back button also saves before popping.
        DisposableEffect(conversationId) { DraftSaveDisposable(model) }
        // 推送场景：停留在本会话时认领，离开时释放
        DisposableEffect(conversationId, isTopScreen) {
            // Same pattern as the tracker effect above: the claim is made only while on top, and
            // the release always runs on dispose.
            if (isTopScreen) PushSceneTracker.claim(conversationId)
            PushSceneDisposable(conversationId)
        }
        // 从其它页面返回时刷新群 / 好友信息（首次进入由 model 自己加载）
        val isInitialEnter = remember { mutableStateOf(true) }
        // Restarts every time isTopScreen changes and does its work only when the screen is on
        // top; the remembered isInitialEnter flag survives those restarts.
        LaunchedEffect(isTopScreen) { if (isTopScreen) initialEnterRefresh(model, isInitialEnter) }
        LaunchedEffect(Unit) { initEmojiResources() }
        // 打开媒体预览时收起键盘
        val keyboardDismisser = rememberKeyboardDismisser()
        // The media-preview collector below is launched once with the Unit key, so it reads the
        // current top-of-stack value through this holder instead of a stale captured Boolean.
        val isTopState = rememberUpdatedState(isTopScreen)
        LaunchedEffect(Unit) { collectMediaPreviewRequests(keyboardDismisser, isTopState) }
        // 首屏骨架：300ms 后才显示，3s 后不再显示
        val skeletonAllowedState = remember { mutableStateOf(false) }
        val skeletonTimedOut = remember { mutableStateOf(false) }
        // The first timer runs in a child coroutine so both timers run side by side; the skeleton
        // is shown only while the allowed flag is set and the timeout flag is not.
        LaunchedEffect(Unit) {
            launch { skeletonAllowed(skeletonAllowedState) }
            skeletonTimeout(skeletonTimedOut)
        }

        val messages by model.messages.collectAsState()
        val isLoading by model.isLoading.collectAsState()
        val hasMoreHistory by model.hasMoreHistory.collectAsState()
        val historyLoaded by model.isHistoryLoaded.collectAsState()
        val inputText by model.inputText.collectAsState()
        val quote by model.quoteTarget.collectAsState()
        val displayName by model.displayName.collectAsState()
        val displayFaceURL by model.displayFaceURL.collectAsState()
        val subtitle by model.peerSubtitle.collectAsState()
        val selfFaceUrl by model.selfFaceUrl.collectAsState()
        val isPeerVip by model.isPeerVip.collectAsState()
        val peerVipLevel by model.peerVipLevel.collectAsState()
        val isGroupOwnerVip by model.isGroupOwnerVip.collectAsState()
        val isAdminOrOwner by model.isAdminOrOwner.collectAsState()
        val groupOwnerID by model.groupOwnerID.collectAsState()
        val isMuted by model.isMuted.collectAsState()
        val muteReason by model.muteReason.collectAsState()
        val isKicked by model.isKicked.collectAsState()
        val isGroupValid by model.isGroupValid.collectAsState()
        val isPeerDeleted by model.isPeerDeleted.collectAsState()
        val isFriend by model.isFriend.collectAsState()
        val isSystemAccount by model.isSystemAccount.collectAsState()
        val multiSelect by model.isMultiSelectMode.collectAsState()
        val selectedIDs by model.selectedMsgIDs.collectAsState()
        val extensions by ChatExtensionManager.extensionsState.collectAsState()
        // These three are kept as State objects rather than delegated values, so the helper
        // effects can read .value themselves after they start.
        val isGroupBanned = model.isGroupBanned.collectAsState()
        val appealStatus = model.appealStatus.collectAsState()
        val groupRiskLevel = model.groupRiskLevel.collectAsState()
        val showGroupRiskDialog = remember { mutableStateOf(false) }
        // 被封禁的群：刷新申诉状态，申诉处理中时轮询
        LaunchedEffect(isGroupBanned.value) { refreshAppealOnBannedGroup(model, isGroupBanned) }
        LaunchedEffect(isGroupBanned.value, appealStatus.value) { pollGroupAppealStatus(model, isGroupBanned, appealStatus) }
        LaunchedEffect(groupRiskLevel.value) { checkGroupRiskLevel(model, groupRiskLevel, showGroupRiskDialog) }

        val listState = rememberLazyListState()
        var panel by remember { mutableStateOf(ChatPanel.NONE) }
        val showImagePicker = remember { mutableStateOf(false) }
        val pickSticker = remember { mutableStateOf(false) }
        var showReward by remember { mutableStateOf(false) }
        var showGift by remember { mutableStateOf(false) }
        // 店铺客服会话：商品 / 订单选择器只列这家店的
        val serviceSession by produceState<ShopServiceSession?>(null, merchantServicePeerUserId) {
            if (merchantServicePeerUserId.isNotEmpty()) value = ShopApi.getServiceSession(merchantServicePeerUserId)
        }
        // A non-null value shows RedPacketOpenDialog for that message; it is cleared when the
        // dialog is dismissed or moves on to the detail page.
        var openingRedPacket by remember { mutableStateOf<MessageItemUI?>(null) }
        // Starts from targetClientMsgID and is cleared by onHighlightDone; while it is non-blank,
        // the automatic scroll to the bottom is skipped so the searched message stays in view.
        var highlightMsgID by remember { mutableStateOf(targetClientMsgID) }
        // The scroll-to-top collector is launched once per historyLoaded change, so it reads these
        // holders to see the latest paging flags.
        val hasMoreState = rememberUpdatedState(hasMoreHistory)
        val isLoadingState = rememberUpdatedState(isLoading)
        // Remembered outside the collector, so its value outlives restarts of the collector
        // effect.
        val lastLoadTrigger = remember { mutableStateOf(0L) }

        // 新消息到达或首屏加载后滚到底部
        LaunchedEffect(messages.lastOrNull()?.clientMsgID) {
            // Keyed on the newest message's client ID, so loading older history at the top does
            // not jump the list. The target index is size * 2, which is past the last item (40
            // messages give 80), so the list ends up at its end.
            if (messages.isNotEmpty() && highlightMsgID.isBlank()) listState.scrollToItem(Int.MAX_VALUE.coerceAtMost(messages.size * 2))
        }
        LaunchedEffect(historyLoaded) {
            // The collector starts only after the first history load, so an empty list during
            // loading cannot trigger a top-of-list page load.
            if (historyLoaded) collectScrollToTopLoad(listState, model, hasMoreState, isLoadingState, lastLoadTrigger)
        }

        // ── 语音录制 ──
        val audioRecorder = remember { AudioRecorder() }
        val voicePath = remember { mutableStateOf<String?>(null) }
        val isRecording = remember { mutableStateOf(false) }
        val voiceState = remember { mutableStateOf(VoiceRecordState.RECORDING) }
        val amplitude = remember { mutableStateOf(0f) }
        // Runs only while isRecording is true; when the end callback sets it to false, the key
        // changes and the amplitude loop is cancelled.
        LaunchedEffect(isRecording.value) { if (isRecording.value) recordVoiceAmplitude(audioRecorder, isRecording, amplitude) }

        val chatType = if (isGroup) ChatType.GROUP else ChatType.PERSONAL
        // The first matching case wins, for example a muted member of a dissolved group sees the
        // dissolved text; an empty string means input is enabled, and every input bar and the
        // message list compare against that.
        val inputDisabledHint = when {
            isPeerDeleted -> "对方账号已注销"
            isGroup && !isGroupValid -> "该群已解散"
            isGroup && isKicked -> "你已不在该群聊中"
            isGroup && isGroupBanned.value -> "该群已被封禁"
            isMuted -> muteReason.ifBlank { "禁言中" }
            else -> ""
        }

        // ── 消息点击 → 打开对应页面 ──
        val openRedPacketDetail: (RedPacketPayload) -> Unit = { rp ->
            navigator.push(
                if (rp.isGroup) RedPacketDetailGroupV2Screen(rp.redPacketId)
                else RedPacketDetailScreen(rp.redPacketId, isSingleChat = true)
            )
        }
        // 自己发的、已领过 / 领完 / 过期 / 退回的红包直接看详情，其余先弹「開」
        val openRedPacket: (MessageItemUI) -> Unit = { msg ->
            msg.redPacketInfo?.let { rp ->
                val settled = msg.redPacketClaimed || msg.redPacketExhausted || msg.redPacketExpired || msg.redPacketRefunded
                // Your own single-chat red packet always opens the detail page, while your own
                // group red packet can still be opened like any unsettled one. Any settled state
                // also goes straight to the detail page.
                if ((msg.isSelf && !rp.isGroup) || settled) openRedPacketDetail(rp) else openingRedPacket = msg
            }
        }
        // The sender only gets a toast, where status 1 means the peer has received the money. The
        // receiver opens the receipt screen, and its onClaimed callback records the claim and
        // swaps in a copy with status 1 so the bubble updates without a reload.
        val openTransfer: (MessageItemUI) -> Unit = { msg ->
            msg.transferInfo?.let { tf ->
                if (msg.isSelf) {
                    AppToast.show(if (tf.status == 1) "对方已收款" else "等待对方收款")
                } else {
                    navigator.push(
                        TransferReceiptScreen(
                            transferId = tf.transferId,
                            senderName = tf.senderNickname,
                            senderFaceURL = tf.senderFaceURL,
                            amountFen = tf.amount,
                            createTimeMs = msg.sendTime,
                            initialStatus = tf.status,
                            onClaimed = {
                                TransferClaimStore.markClaimed(tf.transferId, tf.amount)
                                model.replaceMessage(msg.clientMsgID, msg.copy(transferInfo = tf.copy(status = 1)))
                            },
                        )
                    )
                }
            }
        }
        // Does nothing for messages without contact-card data.
        val openContactCard: (MessageItemUI) -> Unit = { msg ->
            msg.contactCardInfo?.let { navigator.push(FriendProfileScreen(it.cardUserID)) }
        }
        // The address serves as both title and subtitle of the single marker, and a blank address
        // falls back to a generic page title.
        val openLocation: (MessageItemUI) -> Unit = { msg ->
            msg.locationInfo?.let { loc ->
                navigator.push(LocationDisplayScreen(listOf(LocationMarker(loc.lat, loc.lng, loc.address, loc.address)), loc.address.ifBlank { "位置" }))
            }
        }
        // A blank merge-record title falls back to a default heading.
        val openRecord: (MessageItemUI) -> Unit = { msg ->
            navigator.push(MessageRecordDetailScreen(msg.mergeRecordTitle.ifBlank { "聊天记录" }, msg.mergeRecordItems))
        }
        // Single-message forwarding passes the client message ID and its text.
        val forward: (MessageItemUI) -> Unit = { msg -> navigator.push(ForwardScreen(msg.clientMsgID, msg.text)) }
        // 分享卡片：按载荷类型打开对应页面
        val openShare: (MessageItemUI) -> Unit = { msg ->
            msg.groupBuyDealShareInfo?.let { navigator.push(GroupBuyDealDetailScreen(it.dealId, "chat")) }
            msg.groupBuyVoucherShareInfo?.let { navigator.push(GroupBuyVoucherQrScreen(it.voucherId)) }
            msg.groupBuyOrderShareInfo?.let { navigator.push(GroupBuyOrderDetailScreen(it.orderId)) }
            msg.circlePostShareInfo?.let { navigator.push(BubbleCircleScreen(it.postId)) }
            msg.aiRoleShareInfo?.let { scope.launch { ChatAiRoleShareOpener(it, navigator).open() } }
            msg.productShareInfo?.productId?.toLongOrNull()?.let { navigator.push(ShopGoodsDetailScreen(it)) }
            msg.shopOrderShareInfo?.let { navigator.push(ShopOrderDetailScreen(it.orderId)) }
            msg.dramaShareInfo?.dramaId?.toLongOrNull()?.let { ShortDramaData.openPlayer(it, 1, 0, 0) }
        }

        // 发起一对一 / 群通话并进入通话页
        val startCall: (CallType) -> Unit = { type ->
            if (isGroup) GroupCallManager.startGroupCall(model.peerGroupID, displayName, displayFaceURL, emptyList(), type)
            else RtcCallManager.startCall(model.peerUserID, displayName, displayFaceURL, type, conversationId)
            navigator.push(if (isGroup) GroupInCallScreen() else CallScreen())
        }
        // Set by the plus-panel call entry and cleared by either button or by dismissing the
        // dialog.
        val showCallTypeDrawer = remember { mutableStateOf(false) }
        // 多选转发：先选逐条或合并，再进转发页
        val forwardPick = remember { mutableStateOf<List<MessageItemUI>?>(null) }
        // 群聊里长按头像 @ 过的成员，发送时带上仍留在文本里的
        val atMentioned = remember { mutableStateListOf<AtMemberUI>() }

        // ── 「+」面板入口 ──
        val plusEntries = buildPlusEntries(
            extensions = extensions,
            onCamera = { scope.launch { capturePhotoAndSend(model) } },
            onAlbum = { scope.launch { openImagePickerPermission(showImagePicker) } },
            onLocation = { scope.launch { requestLocationAndPick(navigator, model) } },
            onContactCard = {
                navigator.push(ContactCardPickerScreen { uid, nickname, face ->
                    val now = currentTimeMillis()
                    // The card carries both the chosen user and the sender's own ID, nickname and
                    // face URL, stamped with the same time used for the send.
                    val payload = ContactCardPayload(
                        cardUserID = uid, cardNickname = nickname, cardFaceURL = face,
                        senderUserID = model.currentUserID, senderNickname = model._selfNickname.value,
                        senderFaceURL = model._selfFaceUrl.value, ts = now,
                    )
                    // Runs on the model's scope, not the composition scope, so the send is not
                    // tied to this composable.
                    model.screenModelScope.launch { model.sendContactCardMessage(now, uid, "[名片] $nickname", payload, nickname) }
                })
            },
            onRedPacket = {
                navigator.push(
                    RedPacketScreen(chatType, model.peerGroupID, model.peerUserID) { type, amountFen, count, greeting, exclusive, payPwd ->
                        val now = currentTimeMillis()
                        // In a group, receiverUserID holds the exclusive recipient when one was
                        // chosen and is otherwise empty; in a single chat it is always the peer.
                        val payload = RedPacketPayload(
                            totalAmount = amountFen, count = count, blessing = greeting, type = type,
                            senderUserID = model.currentUserID, senderNickname = model._selfNickname.value,
                            senderFaceURL = model._selfFaceUrl.value, groupID = model.peerGroupID, isGroup = isGroup,
                            receiverUserID = if (isGroup) exclusive?.toString().orEmpty() else model.peerUserID, ts = now,
                        )
                        model.screenModelScope.launch {
                            // The block is built with all send arguments and invoked at once
                            // inside the model scope.
                            SendRedPacketBlock(now, amountFen, "[红包] $greeting", payload, model, type, count, greeting, exclusive, payPwd)()
                        }
                    }
                )
            },
            onTransfer = {
                navigator.push(
                    TransferScreen(chatType, model.peerGroupID, model.peerUserID, displayName, displayFaceURL) { amountFen, note, receiverId, nickname, face, payPwd ->
                        val now = currentTimeMillis()
                        // The picked receiver wins, then the peer ID parsed as Long, then 0: a
                        // group pick of 123 gives 123, a single chat with peer "456" gives 456,
                        // and a non-numeric peer gives 0.
                        val receiver = receiverId ?: model.peerUserID.toLongOrNull() ?: 0L
                        val payload = TransferPayload(
                            amount = amountFen, remark = note, senderUserID = model.currentUserID,
                            senderNickname = model._selfNickname.value, senderFaceURL = model._selfFaceUrl.value,
                            groupID = model.peerGroupID, isGroup = isGroup, receiverUserID = receiver.toString(),
                            receiverNickname = nickname, receiverFaceURL = face, ts = now,
                        )
                        // The note is passed twice, as the message text and as the transfer
                        // remark.
                        model.screenModelScope.launch { model.sendTransferRequest(now, amountFen, note, payload, receiver, note, payPwd) }
                    }
                )
            },
            onReward = { showReward = true },
            onGift = { showGift = true },
            onCall = { showCallTypeDrawerSheet(showCallTypeDrawer) },
            onFavorites = { navigator.push(FavoriteScreen()) },
            onShopGoods = {
                navigator.push(ShopGoodsPickerScreen(serviceSession?.merchantId?.takeIf { it > 0 } ?: storefrontId, serviceSession?.shopName.orEmpty()) { goods -> model.sendShopGoods(goods) })
            },
            onShopOrder = {
                navigator.push(ShopOrderPickerScreen(serviceSession?.merchantId?.takeIf { it > 0 } ?: storefrontId, serviceSession?.shopName.orEmpty()) { order -> model.sendShopOrder(order) })
            },
            isGroup = isGroup,
            isShopService = storefrontId > 0L || model.isCustomerService(),
        )

        // The column holds the main layout, and the sheets and dialogs declared after it draw on
        // top inside the same Box.
        Box(Modifier.fillMaxSize().background(ChatTheme.Background.baseColor)) {
            // imePadding lifts the whole column, bottom bar included, above the soft keyboard.
            Column(Modifier.fillMaxSize().imePadding()) {
                ChatTopBar(
                    chatType = chatType,
                    userName = displayName,
                    groupName = displayName,
                    faceURL = displayFaceURL,
                    subtitle = subtitle,
                    onBack = { model.saveDraft(); navigator.pop() },
                    onAvatarClick = {
                        if (isGroup) navigator.push(GroupProfileScreen(model.peerGroupID, displayName, displayFaceURL, isJoined = true))
                        else if (model.peerUserID.isNotEmpty()) navigator.push(FriendProfileScreen(model.peerUserID))
                    },
                    onMore = {
                        navigator.push(
                            if (isGroup) GroupProfileScreen(model.peerGroupID, displayName, displayFaceURL, isJoined = true)
                            else ChatDetailScreen(
                                peerUserID = model.peerUserID,
                                showName = displayName,
                                faceURL = displayFaceURL,
                                conversationID = conversationId,
                                isSystemAccount = isSystemAccount,
                                restrictedShopService = model.isCustomerService(),
                            )
                        )
                    },
                    onVoiceCall = { startCall(CallType.VOICE) },
                    onVideoCall = { startCall(CallType.VIDEO) },
                    isNotificationAccount = isSystemAccount,
                    isCustomerService = model.isCustomerService(),
                    hideCallAction = isSystemAccount || model.isCustomerService(),
                    isPeerVip = isPeerVip,
                    peerVipLevel = peerVipLevel,
                    isGroupOwnerVip = isGroupOwnerVip,
                )

                // Takes all height left between the top bar and the bottom area.
                Box(Modifier.weight(1f).fillMaxWidth()) {
                    // With no messages yet and history not loaded, the skeleton appears only
                    // inside its allowed window, and the area is blank otherwise; once history has
                    // loaded, an empty list shows the empty hint.
                    if (messages.isEmpty() && !historyLoaded) {
                        if (skeletonAllowedState.value && !skeletonTimedOut.value) ChatHistorySkeleton()
                    } else if (messages.isEmpty()) {
                        ChatEmptyHint(displayName)
                    } else ChatMessageList(
                        messages = messages,
                        selfFaceUrl = selfFaceUrl,
                        peerFaceUrl = displayFaceURL,
                        showRead = AppConfigApi.canShowReadReceipt(isPeerVip),
                        listState = listState,
                        onResend = { model.retry(it) },
                        onRetract = { model.revoke(it) },
                        onRetractEdited = null,
                        onUserClick = { uid -> if (uid.isNotEmpty()) navigator.push(FriendProfileScreen(uid)) },
                        onDelete = { model.delete(it) },
                        onForward = forward,
                        onReply = { model.setQuote(it) },
                        onEdit = null,
                        isMultiSelectMode = multiSelect,
                        selectedMsgIDs = selectedIDs,
                        onToggleSelect = { model.toggleSelect(it) },
                        onMergeRecordClick = openRecord,
                        showPinBanner = false,
                        highlightTargetMsgID = highlightMsgID,
                        onHighlightDone = { highlightMsgID = "" },
                        disableInput = inputDisabledHint.isNotEmpty(),
                        groupOwnerID = groupOwnerID,
                        isAdminOrOwner = isAdminOrOwner,
                        onCopy = { clipboard.setText(AnnotatedString(it.text)); AppToast.show("已复制") },
                        onFavorite = { msg -> model.screenModelScope.launch { model.batchFavorite(listOf(msg)) {} } },
                        onMultiSelect = { model.enterMultiSelectMode(it) },
                        onRedPacketClick = openRedPacket,
                        onTransferClick = openTransfer,
                        onContactCardClick = openContactCard,
                        onLocationClick = openLocation,
                        onShareClick = openShare,
                        onSendFriendVerify = { model.sendFriendVerification() },
                        onAtMention = { uid, nickname, face ->
                            atMentioned += AtMemberUI(uid, nickname, face)
                            val text = inputText.text + "@$nickname "
                            model.onInputChanged(TextFieldValue(text, TextRange(text.length)))
                        },
                    )
                    // Shown only when messages exist, because the empty state already has the
                    // skeleton.
                    if (isLoading && messages.isNotEmpty()) LoadingStrip(Alignment.TopCenter)
                    if (isRecording.value) VoiceRecordOverlay(Modifier.align(Alignment.Center), voiceState.value, amplitude.value)
                }

                // The bottom area picks one bar, in priority order: multi-select, friend
                // verification for a non-friend single chat, the system-account bar, then the
                // normal input bar with its panels.
                if (multiSelect) {
                    MultiSelectBar(
                        count = selectedIDs.size,
                        onForward = { forwardPick.value = model.selectedMessages().ifEmpty { null } },
                        onFavorite = { model.screenModelScope.launch { model.batchFavorite(model.selectedMessages()) {} } },
                        onDelete = { model.screenModelScope.launch { model.batchDelete(model.selectedMessages()) {} } },
                        onCancel = { model.exitMultiSelectMode() },
                    )
                } else if (!isGroup && !isFriend && !isSystemAccount && !model.isCustomerService() && !isPeerDeleted) {
                    FriendVerifyBar { model.sendFriendVerification() }
                } else if (isSystemAccount) {
                    SystemAccountInputBar(
                        inputText = inputText,
                        onInputChanged = { model.onInputChanged(it) },
                        onSend = { model.sendMessage() },
                        onCameraClick = { scope.launch { capturePhotoAndSend(model) } },
                        disabled = inputDisabledHint.isNotEmpty(),
                        disabledHint = inputDisabledHint,
                    )
                } else {
                    ChatBottomBar(
                        inputText = inputText,
                        onInputChanged = { model.onInputChanged(it) },
                        onSend = { model.sendMessageWithAt(atMentioned.toList()); atMentioned.clear() },
                        onEmojiClick = { panel = if (panel == ChatPanel.EMOJI) ChatPanel.NONE else ChatPanel.EMOJI },
                        onPlusClick = {
                            panel = if (panel == ChatPanel.PLUS) ChatPanel.NONE else ChatPanel.PLUS
                            if (panel == ChatPanel.PLUS) ChatExtensionManager.refresh()
                        },
                        onVoiceRecordStart = {
                            scope.launch { ChatVoiceRecordStarter(audioRecorder, voicePath, isRecording, voiceState).start() }
                        },
                        onVoiceRecordMove = { voiceState.value = it },
                        onVoiceRecordEnd = { state ->
                            isRecording.value = false
                            val path = voicePath.value
                            if (state == VoiceRecordState.CANCEL || path == null) {
                                audioRecorder.cancel()
                            } else {
                                val seconds = audioRecorder.stop()
                                if (seconds < 1L) AppToast.show("说话时间太短")
                                else model.screenModelScope.launch { model.runSendVoiceMessage(path, seconds) }
                            }
                            voicePath.value = null
                        },
                        onInputFocused = { panel = ChatPanel.NONE },
                        quotedMessage = quote,
                        onQuoteClose = { model.clearQuote() },
                        disabled = inputDisabledHint.isNotEmpty(),
                        disabledHint = inputDisabledHint,
                        navBarPadding = panel == ChatPanel.NONE,
                    )
                    when (panel) {
                        // Each tapped emoji is sent as its own message on the model scope.
                        ChatPanel.EMOJI -> EmojiPanel(
                            onEmojiClick = { ui -> model.screenModelScope.launch { model.sendEmojiMessageOnce(ui, ui.url) } },
                            onAddFavoriteClick = { pickSticker.value = true },
                        )
                        ChatPanel.PLUS -> ChatPlusPanel(plusEntries)
                        ChatPanel.NONE -> Unit
                    }
                }
            }

            // 收藏表情：从相册选一张上传
            IosStyleImagePickerSheet(
                visible = pickSticker.value,
                onDismiss = { pickSticker.value = false },
                onCameraClick = {},
                onVideoCameraClick = {},
                onConfirm = { items -> pickSticker.value = false; items.firstOrNull()?.let { scope.launch { uploadEmoji(it) } } },
                confirmText = "添加",
                maxSelectCount = 1,
            )

            // Confirmed items are split by media type, and images are sent before videos in one
            // coroutine; the camera button captures and hides the sheet, and the video button
            // records and sends.
            IosStyleImagePickerSheet(
                visible = showImagePicker.value,
                onDismiss = { showImagePicker.value = false },
                onCameraClick = { scope.launch { captureAndHideImagePicker({ capturePhotoAndSend(model) }, showImagePicker) } },
                onVideoCameraClick = { scope.launch { recordVideoAndSend(model, showImagePicker) } },
                onConfirm = { items ->
                    showImagePicker.value = false
                    val (videos, images) = items.partition { it.mediaType == MediaType.VIDEO }
                    model.screenModelScope.launch {
                        if (images.isNotEmpty()) model.sendImageMessagesBody(images)
                        if (videos.isNotEmpty()) model.sendVideoMessagesBody(videos)
                    }
                },
            )

            // Skipped when the message has no red-packet payload; the dialog's result is written
            // back into the message.
            openingRedPacket?.let { msg ->
                val rp = msg.redPacketInfo ?: return@let
                // Exactly one settled flag becomes true for a matching result, together with the
                // claimed amount in fen, so the next tap on the bubble goes straight to the detail
                // page.
                RedPacketOpenDialog(
                    redPacketId = rp.redPacketId,
                    payload = rp,
                    onDismiss = { openingRedPacket = null },
                    onNavigateToDetail = { openingRedPacket = null; openRedPacketDetail(rp) },
                    onClaimResult = { result, amountFen, _ ->
                        model.replaceMessage(
                            msg.clientMsgID,
                            msg.copy(
                                redPacketClaimed = result == RedPacketClaimResult.CLAIMED,
                                redPacketExhausted = result == RedPacketClaimResult.EXHAUSTED,
                                redPacketExpired = result == RedPacketClaimResult.EXPIRED,
                                redPacketRefunded = result == RedPacketClaimResult.REFUNDED,
                                redPacketClaimAmount = amountFen,
                            ),
                        )
                    },
                )
            }

            // Both buttons clear the pick, push the forward screen with the picked IDs and texts,
            // and leave multi-select; merging is the confirm action, one-by-one the dismiss
            // action, and tapping outside only clears the pick.
            forwardPick.value?.let { picked ->
                val forward = { merge: Boolean ->
                    forwardPick.value = null
                    navigator.push(ForwardScreen(batchData = ForwardBatchData(picked.map { it.clientMsgID }, picked.map { it.text }, "聊天记录", merge)))
                    model.exitMultiSelectMode()
                }
                AlertDialog(
                    onDismissRequest = { forwardPick.value = null },
                    confirmButton = { TextButton(onClick = { forward(true) }) { Text("合并转发") } },
                    dismissButton = { TextButton(onClick = { forward(false) }) { Text("逐条转发") } },
                    title = { Text("转发方式") },
                )
            }

            if (showCallTypeDrawer.value) {
                // The dialog closes first, then the chosen call type starts through its delayed
                // runner on the composition scope.
                AlertDialog(
                    onDismissRequest = { showCallTypeDrawer.value = false },
                    confirmButton = {
                        TextButton(onClick = { showCallTypeDrawer.value = false; scope.launch { runVideoCallAfterDelay { startCall(CallType.VIDEO) } } }) { Text("视频通话") }
                    },
                    dismissButton = {
                        TextButton(onClick = { showCallTypeDrawer.value = false; scope.launch { runVoiceCallAfterDelay { startCall(CallType.VOICE) } } }) { Text("语音通话") }
                    },
                    title = { Text("选择通话方式") },
                )
            }

            // The risk level text is read straight from the model's state when the dialog is
            // drawn.
            if (showGroupRiskDialog.value) {
                AlertDialog(
                    onDismissRequest = { showGroupRiskDialog.value = false },
                    confirmButton = { TextButton(onClick = { showGroupRiskDialog.value = false }) { Text("我知道了") } },
                    title = { Text("风险提示") },
                    text = { Text("该群聊存在${groupRiskLevel.value}风险，请注意甄别群内信息，谨防诈骗。") },
                )
            }

            if (showGift) {
                // Group chats send by group ID with no fixed peer; single chats build the peer
                // from the peer ID and the displayed name and face.
                GiftBottomSheet(
                    groupID = if (isGroup) model.peerGroupID else "",
                    peer = if (isGroup) null else OpenIMGroupMembersInfo(userID = model.peerUserID, nickname = displayName, faceURL = displayFaceURL),
                    onSend = { gift, to ->
                        showGift = false
                        model.screenModelScope.launch {
                            // The recipient's user ID is also parsed as Long, which gives null
                            // when it is not numeric.
                            model.sendGiftFlow(currentTimeMillis(), gift, to.userID, to.nickname, to.faceURL, "[礼物] ${gift.name}", to.userID.toLongOrNull(), "")
                        }
                    },
                    onDismiss = { showGift = false },
                )
            }

            if (showReward) {
                // A group ID that does not parse as Long becomes 0, and the local ID includes the
                // current time in milliseconds.
                RewardSheet(
                    groupId = model.peerGroupID,
                    onReward = { amount, _, payPwd ->
                        showReward = false
                        val now = currentTimeMillis()
                        model.screenModelScope.launch {
                            model.sendRewardFlow(model.peerGroupID.toLongOrNull() ?: 0L, amount, "打赏", payPwd, "[打赏]", "local_reward_$now")
                        }
                    },
                    onDismiss = { showReward = false },
                )
            }
        }
    }
}

/** 输入栏下方当前展开的面板 */
private enum class ChatPanel { NONE, EMOJI, PLUS }

/**
 * 「+」面板入口：有服务端下发的扩展时按扩展顺序（路由映射到本地动作），否则用内置入口。
 * 固定位置的入口（相机、相册、商品、订单）只在店铺客服会话出现；店铺客服会话隐藏位置、名片、收藏、通话。
 */
private fun buildPlusEntries(
    extensions: List<ChatExtension>,
    onCamera: () -> Unit,
    onAlbum: () -> Unit,
    onLocation: () -> Unit,
    onContactCard: () -> Unit,
    onRedPacket: () -> Unit,
    onTransfer: () -> Unit,
    onReward: () -> Unit,
    onGift: () -> Unit,
    onCall: () -> Unit,
    onFavorites: () -> Unit,
    onShopGoods: () -> Unit,
    onShopOrder: () -> Unit,
    isGroup: Boolean,
    isShopService: Boolean,
): List<PlusEntry> {
    // 固定位置的入口只从服务端扩展里取文字与图标
    val skin = extensions.associateBy { it.link.trim().trimEnd('/') }
    // Camera and album always come first; goods and order are added only in shop-service chats,
    // each falling back to a built-in name when no extension supplies one.
    val fixed = buildList {
        add(plusEntryCamera(onCamera, skin["/camera"]?.name ?: "相机", skin["/camera"]?.icon))
        add(plusEntryAlbum(onAlbum, skin["/image_picker"]?.name ?: "相册", skin["/image_picker"]?.icon))
        if (isShopService) {
            add(plusEntryShopGoods(onShopGoods, skin["/shop_goods"]?.name ?: "商品", skin["/shop_goods"]?.icon))
            add(plusEntryShopOrder(onShopOrder, skin["/shop_order"]?.name ?: "订单", skin["/shop_order"]?.icon))
        }
    }
    // Only these links become entries; any other link from the server is dropped at the lookup
    // below.
    val actions = mapOf(
        "/MapPicker" to onLocation,
        "/contact_card" to onContactCard,
        "/red_envelope" to onRedPacket,
        "/transfer" to onTransfer,
        "/reward" to onReward,
        "/audio_video_call" to onCall,
        "/favorites" to onFavorites,
    )
    // Links are trimmed and stripped of trailing slashes before matching, so "/camera/ " is
    // treated as "/camera" and skipped as a fixed-position link.
    val fromApi = extensions.mapNotNull { ext ->
        val link = ext.link.trim().trimEnd('/')
        if (link in SKIN_ONLY_PLUS_LINKS_WITH_FIXED_POSITION) return@mapNotNull null
        if (isShopService && link in SHOP_SERVICE_HIDDEN_PLUS_LINKS) return@mapNotNull null
        // The reward entry is kept only in group chats.
        if (link == "/reward" && !isGroup) return@mapNotNull null
        val action = actions[link] ?: return@mapNotNull null
        plusEntryOf(ext, action)
    }
    // With any server extension present, only the mapped ones are used, in server order. With
    // none, non-shop chats get location, contact card and call; this gives 6 entries with camera,
    // album and gift, and a shop chat gives 4.
    val builtIn = if (extensions.isNotEmpty()) fromApi else buildList {
        if (!isShopService) {
            add(plusEntryLocation(onLocation))
            add(plusEntryContact(onContactCard))
            add(plusEntryCall(onCall))
        }
    }
    // 送礼物不由服务端下发：店铺客服会话以外总在末尾
    val gift = if (isShopService) emptyList() else listOf(plusEntryGift(onGift))
    // The order is always fixed entries, then server or built-in entries, then the gift entry.
    return fixed + builtIn + gift
}

/** 多选模式底栏：转发、收藏、删除、取消。 */
@Composable
private fun MultiSelectBar(count: Int, onForward: () -> Unit, onFavorite: () -> Unit, onDelete: () -> Unit, onCancel: () -> Unit) {
    // Forward, favorite and delete are disabled while nothing is selected; cancel always works.
    Row(
        Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BarAction("转发($count)", count > 0, onForward)
        BarAction("收藏", count > 0, onFavorite)
        BarAction("删除", count > 0, onDelete, Color(0xFFE53935))
        BarAction("取消", true, onCancel)
    }
}

/**
 * Disabled actions are greyed out and their clickable modifier ignores taps.
 */
@Composable
private fun BarAction(text: String, enabled: Boolean, onClick: () -> Unit, color: Color = Color(0xFF1F2937)) {
    Text(
        text,
        fontSize = 15.sp,
        color = if (enabled) color else Color(0xFFB0B0B0),
        modifier = Modifier.clickable(enabled = enabled, onClick = onClick).padding(8.dp),
    )
}

/** 非好友单聊：底栏只显示「发送好友验证」。 */
@Composable
private fun FriendVerifyBar(onClick: () -> Unit) {
    // The whole bar is one pill-shaped button that sends the friend verification.
    Box(
        Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding().padding(12.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            "你们还不是好友，发送好友验证",
            fontSize = 15.sp,
            color = Color.White,
            modifier = Modifier
                .clip(RoundedCornerShape(20.dp))
                .background(Color(0xFF6366F1))
                .clickable(onClick = onClick)
                .padding(horizontal = 20.dp, vertical = 10.dp),
        )
    }
}
