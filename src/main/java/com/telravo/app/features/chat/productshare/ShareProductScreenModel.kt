/*
 * Builds the list of chats a product can be shared to and sends the share. Construction starts two
 * independent coroutines. One loads friends, and also recent conversations and joined groups when
 * the IM service is booted with login status 3. The other resolves the payload. The three raw
 * candidate lists feed rebuild(), which turns them into the sections flow using the current query
 * and section filter. shareTo waits on payloadReady before encoding the payload into an OpenIM
 * custom message, or hands the target straight to customSender. The send outcome is published in
 * sendResult.
 */
package com.telravo.app.features.chat.productshare

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.FriendApi
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.util.currentTimeMillis
import com.telravo.app.openim.OpenIMGroupInfo
import com.telravo.app.openim.OpenIMGroupManager
import com.telravo.app.openim.OpenIMGroupParser
import com.telravo.app.openim.OpenIMLoginCallback
import com.telravo.app.openim.OpenIMMessageManager
import com.telravo.app.openim.OpenIMMessageSendCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.util.HanPinyin
import com.telravo.app.features.contacts.computeSection
import com.telravo.app.features.home.conversation.ConversationItemUI
import com.telravo.app.features.home.conversation.toUI
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMConversationParser

/**
 * 分享商品屏 ScreenModel
 *
 * 加载最近会话、好友和群聊作为分享候选，提供按名字过滤的能力。
 *
 * @param payload 需要分享的商品载荷
 * @param customSender 自定义发送器（为空时走 OpenIM 发送）
 * @param sectionFilter 分组过滤
 * @param payloadProvider 异步载荷构造器
 * @param scope 注入的协程作用域（为空时用 screenModelScope）
 *
 * IM 没就绪时跳过会话和群聊加载，只加载好友列表。
 */
class ShareProductScreenModel(
    private val payload: ProductSharePayload? = null,
    private val customSender: (suspend (ShareTarget) -> Boolean)? = null,
    private val sectionFilter: ShareSectionFilter = ShareSectionFilter.ALL,
    private val payloadProvider: (suspend () -> ProductSharePayload?)? = null,
    private val scope: kotlinx.coroutines.CoroutineScope? = null,
) : ScreenModel {

    /**
     * Holds the query exactly as typed; rebuild() trims it before matching, so the stored value
     * may carry spaces.
     */
    private val _query = MutableStateFlow("")
    val query: StateFlow<String> = _query.asStateFlow()

    private val _sections = MutableStateFlow<List<ShareSection>>(emptyList())
    val sections: StateFlow<List<ShareSection>> = _sections.asStateFlow()

    /**
     * Starts as true so the screen shows loading before loadAll's coroutine runs; that coroutine
     * resets it to false in finally, even when loading throws.
     */
    private val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Guards shareTo against overlapping sends: it is set before the send coroutine launches and
     * cleared in that coroutine's finally block.
     */
    private val _isSending = MutableStateFlow(false)
    val isSending: StateFlow<Boolean> = _isSending.asStateFlow()

    /**
     * Stays null until the first send attempt, then holds the latest outcome; nothing in this
     * class resets it to null.
     */
    private val _sendResult = MutableStateFlow<ShareProductResult?>(null)
    val sendResult: StateFlow<ShareProductResult?> = _sendResult.asStateFlow()

    /** 原始候选，未过滤前 */
    private var convTargets: List<ShareTarget> = emptyList()
    /**
     * Friend targets are stored already sorted by section, so rebuild() only filters them and
     * keeps their order.
     */
    private var friendTargets: List<ShareTarget> = emptyList()
    /**
     * Joined groups are kept in the order the group list returned them; they are merged with
     * groups from recent conversations and sorted only in rebuild().
     */
    private var groupTargets: List<ShareTarget> = emptyList()

    /** 异步构造（或已传入）的载荷，发送前等完成 */
    private var resolvedPayload: ProductSharePayload? = payload
    /**
     * Completed on every path through resolvePayload, including a missing provider and a failing
     * one, so the await in shareTo does not wait forever for a payload that will never come.
     */
    private val payloadReady = kotlinx.coroutines.CompletableDeferred<Unit>()

    companion object {
        // With an empty query, only the first 10 recent conversations that pass the filter are
        // shown; with a query, every match is shown.
        private const val RECENT_LIMIT = 10  // 最近会话截取前 N 条
    }

    /**
     * Every coroutine in this class launches here: in the injected scope when one was passed,
     * otherwise in screenModelScope.
     */
    private val internalScope: kotlinx.coroutines.CoroutineScope
        get() = scope ?: screenModelScope

    init {
        // Both calls only launch coroutines, so candidate loading and payload resolution run side
        // by side and neither waits for the other.
        loadAll()
        resolvePayload()
    }

    override fun onDispose() {
        super.onDispose()
    }

    /** 异步解析 payload（如果由 provider 构造） */
    private fun resolvePayload() {
        // Without a provider, resolvedPayload already holds the constructor payload, so the gate
        // opens at once.
        if (payloadProvider == null) {
            payloadReady.complete(Unit)
            return
        }
        internalScope.launch {
            try {
                // The provider runs on the Default dispatcher. Its exceptions become null here,
                // and a null result leaves the constructor payload in place rather than clearing
                // it.
                val p = withContext(Dispatchers.Default) {
                    try {
                        payloadProvider.invoke()
                    } catch (e: Exception) {
                        if (com.telravo.app.core.config.AppConfig.App.debug) {
                            println("🟡 [ShareProductSM] 异步构建分享 payload 失败: ${e.message}")
                        }
                        null
                    }
                }
                if (p != null) resolvedPayload = p
            } finally {
                payloadReady.complete(Unit)
            }
        }
    }

    private fun loadAll() {
        // Readiness is read once, before the coroutine starts; if IM becomes ready later,
        // conversations and groups are not reloaded.
        val imReady = OpenIMService.isBooted &&
            OpenIMService.loginStatus() == 3
        if (!imReady && com.telravo.app.core.config.AppConfig.App.debug) {
            // IM 没就绪：仍然加载好友列表作兜底，会话/群聊跳过
            println("🟡 [ShareProductSM] IM 未就绪，本次只加载好友列表")
        }
        internalScope.launch {
            _isLoading.value = true
            try {
                // 好友列表（不依赖 IM 就绪）
                val friendJob = async { loadFriendTargets() }
                // 会话 / 群聊只在 IM 就绪时加载
                val convJob = if (imReady) {
                    async { loadRecentConversations() }
                } else null
                val groupJob = if (imReady) {
                    async { loadGroupTargets() }
                } else null
                // The three jobs have been running concurrently since they were started; these
                // awaits only collect their results, and each loader returns an empty list on its
                // own failures.
                friendTargets = friendJob.await()
                // 最近会话（含单聊 + 群聊）
                convTargets = convJob?.await()?.mapNotNull { it.toShareTarget() }.orEmpty()
                // 群聊目标（所有加入, 不只是最近的）
                groupTargets = groupJob?.await().orEmpty()
                // Anything the user typed while loading is applied here, because rebuild() reads
                // the current query value.
                rebuild()
                if (com.telravo.app.core.config.AppConfig.App.debug) {
                    println("🟢 [ShareProductSM] 分享候选：会话 ${convTargets.size} / 好友 ${friendTargets.size} / 群 ${groupTargets.size}")
                }
            } catch (e: Exception) {
                if (com.telravo.app.core.config.AppConfig.App.debug) {
                    println("🟡 [ShareProductSM] 加载分享候选失败: ${e.message}")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * 加好友列表候选
     *
     * @return 好友目标列表（可能为空，调用失败时返回空列表）
     */
    private suspend fun loadFriendTargets(): List<ShareTarget> {
        // Any exception from the friend API ends this loader with an empty list instead of failing
        // the whole load.
        val friends = try {
            FriendApi.getFriendList()
        } catch (e: Exception) {
            if (com.telravo.app.core.config.AppConfig.App.debug) {
                println("🟡 [ShareProductSM] 加载好友列表失败: ${e.message}")
            }
            return emptyList()
        }
        // Friends with black equal to "Y" or a blank userId are dropped. The name falls back from
        // remark to nickname, then userNo, then userId. For example, a friend with a blank remark,
        // a blank nickname and userNo "8812" is shown as "8812".
        return sortedBySection(friends.filter { it.black != "Y" && it.userId.isNotBlank() }.map { fr ->
            val name = fr.remark.ifBlank { fr.nickname }.ifBlank { fr.userNo }.ifBlank { fr.userId }
            ShareTarget(
                key = "friend_${fr.userId}",
                showName = name,
                faceURL = fr.portrait,
                subtitle = if (fr.userNo.isNotBlank()) "荟音号 ${fr.userNo}" else "",
                isGroup = false,
                userID = fr.userId,
            )
        })
    }

    /** 加群聊列表候选（所有加入, 不只是最近会话中的） */
    private suspend fun loadGroupTargets(): List<ShareTarget> {
        // This call resolves to an empty list when the SDK reports an error, so a failed group
        // query leaves only conversation groups.
        val groups = suspendGetJoinedGroups()
        // Groups with a blank ID are skipped and a blank name falls back to the ID. A member count
        // of 0 gives an empty subtitle rather than "0 人".
        return groups.filter { it.groupID.isNotBlank() }.map { g ->
            val name = g.groupName.ifBlank { g.groupID }
            ShareTarget(
                key = "group_${g.groupID}",
                showName = name,
                faceURL = g.faceURL,
                subtitle = if (g.memberCount > 0) "${g.memberCount} 人" else "",
                isGroup = true,
                groupID = g.groupID,
            )
        }
    }

    /**
     * 用户输入搜索词变化时调用
     *
     * 把 query 应用到各分组，无输入时最近会话只截取前几条。
     */
    fun updateQuery(q: String) {
        // An unchanged query returns early, so repeated identical input does not rebuild the
        // sections.
        if (_query.value == q) return
        _query.value = q
        rebuild()
    }

    /**
     * 重新组装分组结果
     */
    private fun rebuild() {
        // Trimming makes "  tea " match like "tea". A query of only spaces counts as empty and
        // brings back the 10-item limit on recent chats.
        val q = _query.value.trim()
        // Matching is a case-insensitive substring test on showName only; subtitles and IDs are
        // not searched.
        val match: (ShareTarget) -> Boolean = { t ->
            q.isEmpty() || t.showName.contains(q, ignoreCase = true)
        }
        // 最近会话：GROUP 模式不展示，FRIEND 模式去掉群
        // q 空时截取前 RECENT_LIMIT 条，否则过滤
        val convFiltered = when {
            sectionFilter == ShareSectionFilter.GROUP -> emptyList()
            else -> {
                val filtered = convTargets
                    .filter(match)
                    .filter { sectionFilter != ShareSectionFilter.FRIEND || !it.isGroup }
                // The limit is applied after the FRIEND filter. In FRIEND mode with an empty
                // query, this shows the first 10 single chats, not single chats taken from the
                // first 10 conversations.
                if (q.isEmpty()) filtered.take(RECENT_LIMIT) else filtered
            }
        }
        // 群聊：合并 getJoinedGroups（全部加入） + 最近会话中的群（去重：已在 groupTargets 里的不再出现）
        val groupMap = mutableMapOf<String, ShareTarget>()
        // Groups are keyed by groupID, and joined-group entries win. If group G is both joined and
        // in the recent conversations, the entry with key "group_G" and the member-count subtitle
        // is kept, and the conversation copy is ignored.
        groupTargets.forEach { groupMap[it.groupID] = it }
        // 补充最近会话中的群，不重复
        convTargets.filter { it.isGroup && it.groupID.isNotBlank() }.forEach { g ->
            if (groupMap[g.groupID] == null) groupMap[g.groupID] = g
        }
        // Merged groups are filtered first and then sorted with the same section ordering used for
        // friends.
        val groupFiltered = sortedBySection(groupMap.values.filter(match))
        val sectionList = mutableListOf<ShareSection>()
        // A section is added only when it has entries, in the fixed order recent, friends, groups.
        // When nothing matches, sections becomes an empty list.
        if (convFiltered.isNotEmpty()) {
            sectionList.add(ShareSection("最近聊天", convFiltered))
        }
        // 好友：GROUP 模式不展示
        val friendFiltered = if (sectionFilter == ShareSectionFilter.GROUP) {
            emptyList()
        } else {
            friendTargets.filter(match)
        }
        if (friendFiltered.isNotEmpty()) {
            sectionList.add(ShareSection("好友", friendFiltered))
        }
        // 群聊：FRIEND 模式不展示
        if (sectionFilter != ShareSectionFilter.FRIEND && groupFiltered.isNotEmpty()) {
            sectionList.add(ShareSection("群聊", groupFiltered))
        }
        _sections.value = sectionList
    }

    /**
     * 选中候选目标 → 发送商品消息
     *
     * @param target 用户选中的候选
     */
    fun shareTo(target: ShareTarget) {
        if (_isSending.value) return
        // When the access check fails, the method returns without publishing any result and
        // without touching isSending.
        if (!com.telravo.app.core.ui.restriction.AccessGate.checkSocial()) return
        val sender = customSender
        // Group targets are sent with an empty recvId and user targets with an empty groupId. A
        // user target with a blank userID therefore fails this check and gets an error without any
        // send.
        val recvId = if (target.isGroup) "" else target.userID
        val groupId = if (target.isGroup) target.groupID else ""
        if (recvId.isBlank() && groupId.isBlank()) {
            _sendResult.value = ShareProductResult.Error("这个会话暂时发不了消息")
            return
        }
        // The flag is set before the launch, so a second tap that arrives before the coroutine
        // starts still returns at the first check.
        _isSending.value = true

        internalScope.launch {
            try {
                // The custom sender path skips the payload wait and the payload validation
                // entirely; only its boolean decides Success or Error.
                if (sender != null) {
                    val ok = sender(target)
                    _sendResult.value = if (ok) {
                        ShareProductResult.Success(target.showName)
                    } else {
                        ShareProductResult.Error("发送失败，请稍后重试")
                    }
                    return@launch
                }
                // 异步构建 payload 完成后再继续
                payloadReady.await()
                val basePayload = resolvedPayload
                // A missing payload or a blank productId stops the send before any message is
                // created.
                if (basePayload == null || basePayload.productId.isBlank()) {
                    _sendResult.value = ShareProductResult.Error("商品信息无效")
                    return@launch
                }
                val currentUserId = AccountManager.getCurrentServerUserId()
                val currentNick = AccountManager.currentAccount?.displayName.orEmpty()
                // The sender fields are overwritten from the current account when those values are
                // non-blank, otherwise the payload's own values are kept. The timestamp is always
                // set to the send time.
                val payload = basePayload.copy(
                    senderUserID = currentUserId.ifBlank { basePayload.senderUserID },
                    senderNickname = currentNick.ifBlank { basePayload.senderNickname },
                    senderFaceURL = basePayload.senderFaceURL.ifBlank { "" },
                    ts = currentTimeMillis(),
                )
                // 构造自定义消息 → 调 sendMessage
                val customContent = ProductSharePayload.encode(payload)
                // A blank encoding is treated as failure and no message is created.
                if (customContent.isBlank()) {
                    _sendResult.value = ShareProductResult.Error("消息编码失败")
                    return@launch
                }
                // The value returned by createCustomMessage is what gets passed as clientMsgID to
                // the send call; a blank value counts as creation failure.
                val msgData = OpenIMMessageManager.createCustomMessage(
                    data = customContent,
                    extension = "",
                    description = "[商品] ${payload.productName}",
                )
                if (msgData.isBlank()) {
                    _sendResult.value = ShareProductResult.Error("创建消息失败")
                    return@launch
                }
                // The offline push text names the sender by nickname, falling back to the user ID
                // when the nickname is blank.
                val sent = suspendSendMessage(
                    clientMsgID = msgData,
                    recvID = recvId,
                    groupID = groupId,
                    offlinePushTitle = "[商品分享]",
                    offlinePushDesc = "${payload.senderNickname.ifBlank { payload.senderUserID }} 分享了一个商品: ${payload.productName}",
                )
                _sendResult.value = if (sent) {
                    ShareProductResult.Success(target.showName)
                } else {
                    ShareProductResult.Error("发送失败，请稍后重试")
                }
            } catch (e: Exception) {
                if (com.telravo.app.core.config.AppConfig.App.debug) {
                    println("🟡 [ShareProductSM] 发送异常: ${e.message}")
                }
                // The exception message is shown to the user when present; otherwise a generic
                // failure text is used.
                _sendResult.value = ShareProductResult.Error(e.message ?: "发送失败")
            } finally {
                // The finally block also runs on every return@launch above, so isSending is
                // cleared on early errors and on the custom sender path.
                _isSending.value = false
            }
        }
    }

    /**
     * Bridges the callback-based send into a suspend call: onSuccess resumes with true, onError
     * resumes with false, and progress updates are ignored.
     */
    private suspend fun suspendSendMessage(
        clientMsgID: String,
        recvID: String,
        groupID: String,
        offlinePushTitle: String,
        offlinePushDesc: String,
    ): Boolean = suspendCoroutine { cont: Continuation<Boolean> ->
        OpenIMMessageManager.sendMessage(
            clientMsgID = clientMsgID,
            recvID = recvID,
            groupID = groupID,
            offlinePushTitle = offlinePushTitle,
            offlinePushDesc = offlinePushDesc,
            callback = object : OpenIMMessageSendCallback {
                override fun onSuccess(data: String?) {
                    cont.resume(true)
                }

                override fun onError(code: Int, error: String) {
                    if (com.telravo.app.core.config.AppConfig.App.debug) {
                        println("🟡 [ShareProductSM] sendMessage 失败: $code $error")
                    }
                    cont.resume(false)
                }

                override fun onProgress(progress: Long) = Unit
            },
        )
    }

    /**
     * Uses the same bridge pattern: the success data is parsed into group info, and an error
     * resumes with an empty list instead of throwing.
     */
    private suspend fun suspendGetJoinedGroups(): List<OpenIMGroupInfo> = suspendCoroutine { cont: Continuation<List<OpenIMGroupInfo>> ->
        OpenIMGroupManager.getJoinedGroupList(
            callback = object : OpenIMLoginCallback {
                override fun onSuccess(data: String?) {
                    cont.resume(OpenIMGroupParser.parseGroupList(data))
                }

                override fun onError(code: Int, error: String) {
                    if (com.telravo.app.core.config.AppConfig.App.debug) {
                        println("🟡 [ShareProductSM] getJoinedGroupList 失败: $code $error")
                    }
                    cont.resume(emptyList())
                }
            },
        )
    }
}

/**
 * 拉取最近会话列表，按最新消息时间倒序；失败时返回空列表。
 */
suspend fun loadRecentConversations(): List<ConversationItemUI> =
    suspendCoroutine { cont ->
        OpenIMConversationManager.getAllConversationList(object : OpenIMLoginCallback {
            override fun onSuccess(data: String?) {
                // Conversations that toUI maps to null are dropped, and the rest are ordered
                // newest first by latestMsgSendTime.
                val list = OpenIMConversationParser.parseConversationList(data)
                    .mapNotNull { it.toUI() }
                    .sortedByDescending { it.latestMsgSendTime }
                cont.resume(list)
            }

            override fun onError(code: Int, error: String) {
                if (AppConfig.App.debug) {
                    println("🟡 [ShareProductSM] " + "getAllConversationList 失败: $code $error")
                }
                cont.resume(emptyList())
            }
        })
    }

/** 会话 → 分享目标（类型 2/3 为群，缺 groupID 时返回 null；其余为单聊，缺 userID 时返回 null） */
fun ConversationItemUI.toShareTarget(): ShareTarget? {
    // Both branches build the key from conversationID with the conv_ prefix. The same friend or
    // group can therefore also appear under a friend_ or group_ key in the other sections.
    if (conversationType == 2 || conversationType == 3) {
        if (groupID.isBlank()) return null
        return ShareTarget(
            key = "conv_$conversationID",
            showName = showName.ifBlank { groupID },
            faceURL = faceURL,
            subtitle = lastMessage,
            trailing = formattedTime,
            isGroup = true,
            groupID = groupID,
        )
    }
    // Single-chat targets carry the last message as subtitle and the formatted time as trailing
    // text; friend and group targets set no trailing value here.
    if (userID.isBlank()) return null
    return ShareTarget(
        key = "conv_$conversationID",
        showName = showName.ifBlank { userID },
        faceURL = faceURL,
        subtitle = lastMessage,
        trailing = formattedTime,
        isGroup = false,
        userID = userID,
    )
}

/** 按分组字母排序（"#" 组置后），再依次按拼音、显示名排序。 */
private fun sortedBySection(items: List<ShareTarget>): List<ShareTarget> {
    // Each item's section and pinyin are computed once, before sorting, instead of inside every
    // comparison. Items with equal section and pinyin are ordered by showName.
    return items.map { item ->
        Triple(item, computeSection(item.showName), HanPinyin.pinyinSpellOfName(item.showName))
    }.sortedWith(
        compareBy<Triple<ShareTarget, String, String>>({ if (it.second == "#") 1 else 0 })
            .thenBy { it.second }
            .thenBy { it.third }
            .thenBy { it.first.showName },
    ).map { it.first }
}
