package com.telravo.app.features.contacts.group

import com.telravo.app.api.model.ChatGroup
import com.telravo.app.core.util.HanPinyin
import com.telravo.app.features.contacts.computeSection
import com.telravo.app.openim.OpenIMGroupInfo
import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.GroupApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.service.OpenIMService
import com.telravo.app.openim.OpenIMConversationManager
import com.telravo.app.openim.OpenIMConversationParser
import com.telravo.app.openim.OpenIMLoginCallback
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

fun OpenIMGroupInfo.toUI(): GroupItemUI {
    // Blank names fall back to the ID, so section and sort order derive from it.
    val displayName = groupName.ifBlank { groupID }
    return GroupItemUI(
        groupID = groupID,
        groupName = displayName,
        faceURL = faceURL,
        memberCount = memberCount,
        section = computeSection(displayName),
        openimGroupId = groupID,
        ownerIsVip = false,
    )
}

fun ChatGroup.toUI(): GroupItemUI {
    val displayName = groupName.ifBlank { groupId }
    // Unparseable memberSize text counts as 0 members.
    return GroupItemUI(
        groupID = groupId,
        groupName = displayName,
        faceURL = portrait,
        memberCount = memberSize.toIntOrNull() ?: 0,
        section = computeSection(displayName),
        openimGroupId = openimGroupId,
        ownerIsVip = ownerIsVip,
        isPrettyNumber = isPrettyNumber,
    )
}

/** 按分组排序（"#" 组置后），组内按拼音、再按群名排序。 */
fun List<GroupItemUI>.sortedByName(): List<GroupItemUI> {
    if (isEmpty()) return this
    // Priority 1 forces the "#" section after all others, overriding plain string order.
    fun sectionPriority(s: GroupItemUI): Int = if (s.section == "#") 1 else 0
    // Pinyin is computed once per item, not on every comparison.
    return this.map { it to HanPinyin.pinyinSpellOfName(it.groupName) }
        .sortedWith(
            compareBy<Pair<GroupItemUI, String>>(
                    { sectionPriority(it.first) },
                    { it.first.section },
                    { it.second },
                )
                .thenBy { it.first.groupName },
        )
        .map { it.first }
}

/*
 * Keeps an observable list of joined groups for the group list screen, along with a loading flag.
 * The list is loaded from the group HTTP API once the IM service has booted and reports login
 * status 3. Until then, a polling loop waits for that state. After loading, app events keep the
 * list current: added, deleted and changed groups patch it in place, Connected loads it if it is
 * still empty, and SyncFinish forces a full reload. Opening a chat resolves the group's
 * conversation ID before the callback is invoked.
 */
/**
 * 群聊列表页业务模型
 *
 * 关键点：
 * 1. 首次启动时 IM SDK 还没启动，先延时再加载（兜底5s）
 * 2. 监听 Connected / SyncFinish 事件自动重新加载
 * 3. 数据变更用 List<UI> 不可变列表
 * 4. 用 suspendCoroutine 把回调转为协程
 */
class GroupListScreenModel : ScreenModel {

    /**
     * Every write replaces the whole list, so each update emits a new value to collectors.
     */
    private val _groups = MutableStateFlow<List<GroupItemUI>>(emptyList())
    val groups: StateFlow<List<GroupItemUI>> = _groups.asStateFlow()

    /**
     * Acts as a guard against overlapping loads as well as a UI indicator.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    init {
        // Event collection starts before any load, so a Connected or SyncFinish event that arrives
        // during startup is not missed.
        observeEvents()
        // 登录状态 3 表示 IM 已登录成功
        if (OpenIMService.isBooted() && OpenIMService.loginStatus() == 3) {
            loadGroups()
        } else {
            if (AppConfig.App.debug) {
                println("🟢 [GroupListModel] IM 尚未就绪(booted=${OpenIMService.isBooted()}, status=${OpenIMService.loginStatus()})，启动延时兑底")
            }
            fallbackDelayedLoad()
        }
    }

    /**
     * Polls every 200 ms for at most 5000 ms, about 25 checks. It stops early once the IM service
     * is ready or the list has already been filled by an event-driven load.
     */
    private fun fallbackDelayedLoad() {
        screenModelScope.launch {
            var waited = 0
            while (waited < 5000 && _groups.value.isEmpty()) {
                if (OpenIMService.isBooted() &&
                    OpenIMService.loginStatus() == 3
                ) {
                    loadGroups()
                    break
                }
                delay(200)
                waited += 200
            }
        }
    }

    /**
     * Returns without effect if a load is already running or the IM service is not ready. Callers
     * that must reload therefore have to retry, as forceReload does.
     */
    fun loadGroups() {
        if (_isLoading.value) return
        if (!OpenIMService.isBooted() ||
            OpenIMService.loginStatus() != 3
        ) {
            if (AppConfig.App.debug) {
                println("🟢 [GroupListModel] IM 未就绪，跳过加载")
            }
            return
        }
        // The flag is set before the coroutine launches, so a second call made at once sees it and
        // returns.
        _isLoading.value = true
        if (AppConfig.App.debug) {
            println("🟢 [GroupListModel] 开始加载已加入群组...")
        }
        screenModelScope.launch {
            try {
                val list = suspendGetJoinedGroupList()
                if (AppConfig.App.debug) {
                    println("🟢 [GroupListModel] getGroupList 业务API 返回 ${list.size} 个群")
                }
                // A failed fetch throws past this line, so the groups already shown stay.
                _groups.value = list.sortedByName()
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [GroupListModel] 加载群组失败: ${e.message}")
                }
            } finally {
                _isLoading.value = false
            }
        }
    }

    private fun observeEvents() {
        screenModelScope.launch {
            AppEventBus.events.collect { event ->
                when (event) {
                    is AppEvent.JoinedGroupAdded -> handleGroupAdded(event.info)
                    is AppEvent.JoinedGroupDeleted -> handleGroupDeleted(event.info)
                    is AppEvent.GroupInfoChanged -> handleGroupChanged(event.info)
                    is AppEvent.Connected -> {
                        if (AppConfig.App.debug) {
                            println("🟢 [GroupListModel] 收到 Connected，尝试加载")
                        }
                        // Loads only when the list is still empty, so reconnecting does not
                        // refetch a list that is already populated.
                        if (_groups.value.isEmpty()) loadGroups()
                    }
                    is AppEvent.SyncFinish -> {
                        if (AppConfig.App.debug) {
                            println("🟢 [GroupListModel] 收到 SyncFinish，重新加载")
                        }
                        // Unlike Connected, SyncFinish always refetches, because synced data may
                        // differ from the list currently held.
                        forceReload()
                    }
                    else -> Unit
                }
            }
        }
    }

    /** 同步完成一定重拉：等待进行中的加载完毕（最多约 2 秒），再强制重拉一次 */
    private fun forceReload() {
        screenModelScope.launch {
            var waited = 0
            // Waits in 30 ms steps for up to 2000 ms, about 67 checks. If a load is still running
            // after that, the loadGroups call below returns early and no reload happens.
            while (_isLoading.value && waited < 2000) {
                delay(30)
                waited += 30
            }
            loadGroups()
        }
    }

    private fun handleGroupAdded(info: OpenIMGroupInfo) {
        if (AppConfig.App.debug) {
            println("🟢 [GroupListModel] JoinedGroupAdded: ${info.groupID}")
        }
        // A group already in the list under this OpenIM ID leaves it unchanged, so a repeated add
        // event cannot create a duplicate entry.
        _groups.update { list ->
            if (list.any { it.openimGroupId.ifBlank { it.groupID } == info.groupID }) list
            else (list + info.toUI()).sortedByName()
        }
    }

    private fun handleGroupDeleted(info: OpenIMGroupInfo) {
        if (AppConfig.App.debug) {
            println("🟢 [GroupListModel] JoinedGroupDeleted: ${info.groupID}")
        }
        // Deleting an ID that is not in the list has no effect.
        _groups.update { list -> list.filter { it.openimGroupId.ifBlank { it.groupID } != info.groupID } }
    }

    private fun handleGroupChanged(info: OpenIMGroupInfo) {
        if (AppConfig.App.debug) {
            println("🟢 [GroupListModel] GroupInfoChanged: ${info.groupID}")
        }
        // Groups that are not yet listed are ignored rather than added. The list is re-sorted
        // because the changed info may change the group's position.
        _groups.update { list ->
            val idx = list.indexOfFirst { it.openimGroupId.ifBlank { it.groupID } == info.groupID }
            if (idx >= 0) {
                list.toMutableList().apply {
                    // OpenIM carries no business ID, VIP or pretty-number flag: those stay as listed.
                    val ui = info.toUI()
                    set(idx, this[idx].copy(groupName = ui.groupName, faceURL = ui.faceURL, memberCount = ui.memberCount, section = ui.section))
                }.sortedByName()
            } else {
                list
            }
        }
    }

    /**
     * onReady is called from a coroutine in screenModelScope, and only when a non-empty
     * conversation ID is found. On failure the caller gets no callback.
     */
    fun openGroupChat(group: GroupItemUI, onReady: (conversationID: String) -> Unit) {
        if (group.groupID.isBlank()) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupListModel] openGroupChat: groupID 为空，忽略")
            }
            return
        }
        screenModelScope.launch {
            val conversationID = suspendGetOneConversation(group.openimGroupId.ifBlank { group.groupID })
            if (conversationID.isNotEmpty()) {
                if (AppConfig.App.debug) {
                    println("🟢 [GroupListModel] openGroupChat ok groupID=${group.groupID} conversationID=$conversationID")
                }
                onReady(conversationID)
            } else {
                if (AppConfig.App.debug) {
                    println("🟡 [GroupListModel] openGroupChat 获取会话失败 groupID=${group.groupID}")
                }
            }
        }
    }

    /** 会话类型 2 为群聊会话；失败时返回空字符串 */
    private suspend fun suspendGetOneConversation(groupID: String): String =
        suspendCoroutine { cont ->
            OpenIMConversationManager.getOneConversation(
                groupID,
                2,
                object : OpenIMLoginCallback {
                    override fun onSuccess(data: String?) {
                        val conv = OpenIMConversationParser.parseConversation(data)
                        // Both a parse that returns null and a missing ID become an empty string,
                        // which openGroupChat treats as failure.
                        cont.resume(conv?.conversationID.orEmpty())
                    }

                    override fun onError(code: Int, error: String) {
                        if (AppConfig.App.debug) {
                            println("🟡 [GroupListModel] getOneConversation 失败: $code $error")
                        }
                        // The continuation is resumed with an empty string instead of an
                        // exception, so the caller only has to check for emptiness.
                        cont.resume("")
                    }
                }
            )
        }

    /** 通过业务 HTTP API 获取群组列表；失败时抛出异常 */
    private suspend fun suspendGetJoinedGroupList(): List<GroupItemUI> {
        return try {
            val api = GroupApi.getGroupList()
            api.map { it.toUI() }
        } catch (e: Exception) {
            if (AppConfig.App.debug) {
                println("🟡 [GroupListModel] getGroupList 业务API 失败: ${e.message}")
            }
            // Rethrown so loadGroups keeps the current list; a failure is not taken for having no
            // groups.
            throw e
        }
    }

    /**
     * Only defers to the base implementation. Coroutines in screenModelScope, including the event
     * collector and polling loops, are tied to that scope's lifetime.
     */
    override fun onDispose() {
        super.onDispose()
    }

}
