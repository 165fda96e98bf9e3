/*
 * Keeps one AI role's chat history as state flows for a screen to observe. open() binds a role id,
 * increments epoch and calls load() for the first page. loadMore() then pages backwards from the
 * last message in the list, and clear() deletes the history on the server. Each request captures
 * the role id and epoch before suspending and drops its response if another open() has happened
 * since. The loading flags and hasMore decide whether loadMore() may start.
 */
package com.telravo.app.features.airole.feed

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.model.AiRoleChatMessage
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * AI 伙伴聊天记录 Model，在 open() 时绑定到当前角色。
 *
 * key 绑定策略：
 * - open(newId) 时：key 变化 → 清空 messages、total；hasMore 总是置 false，再发请求
 * - 异步响应回流时按 epoch 校验，已重新 open 过则丢弃结果
 */
class ChatHistoryModel : ScreenModel {

    companion object {
        private const val TAG = "RoleChatHistory"
        /**
         * Sent as pageSize on both first-page and older-page requests.
         */
        private const val PAGE_SIZE = 30
    }

    // ───────────── 当前绑定的角色 key ─────────────

    private val _roleId = MutableStateFlow("")
    /**
     * Stays empty until the first open() with a non-blank id.
     */
    val roleId: StateFlow<String> = _roleId.asStateFlow()

    // ───────────── 聊天记录状态 ─────────────

    private val _messages = MutableStateFlow<List<AiRoleChatMessage>>(emptyList())
    val messages: StateFlow<List<AiRoleChatMessage>> = _messages.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Only loadMore sets this, and open() also resets it; while it or isLoading is true, loadMore
     * does nothing.
     */
    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Holds the count reported by the latest accepted response, not the number of messages in the
     * list.
     */
    private val _total = MutableStateFlow(0L)
    val total: StateFlow<Long> = _total.asStateFlow()

    private val _isClearing = MutableStateFlow(false)
    val isClearing: StateFlow<Boolean> = _isClearing.asStateFlow()

    /**
     * 每次 open() 自增一次。
     * load / loadMore / clear 异步拿到响应时校验 epoch 是否等于自己发请求时记下的 epoch，
     * 不一致说明已重新 open 过，丢弃结果，避免污染当前页状态。
     */
    private var epoch: Int = 0

    /**
     * 绑定到指定角色并首页拉取。
     *
     * 注意：
     * - 此方法允许多次调用
     * - 每次调用都自增 epoch；切换角色时清空 messages 和 total，同角色不清空
     */
    fun open(id: String) {
        // A blank id leaves the binding, epoch and all state untouched.
        if (id.isBlank()) return
        val roleChanged = id != _roleId.value
        _roleId.value = id
        epoch++  // 任何 open 都自增 epoch
        _hasMore.value = false
        // Reset here because a loadMore that was in flight sees the changed epoch and skips its
        // own reset in finally.
        _isLoadingMore.value = false
        if (roleChanged) {
            _messages.value = emptyList()
            _total.value = 0
        }
        load(epochAtRequest = epoch)
    }

    /**
     * 首页拉取（PAGE_SIZE 条）
     *
     * @param epochAtRequest 调用时的 epoch；响应回流时校验一致性
     */
    private fun load(epochAtRequest: Int) {
        // Read before launching, so the request uses the role bound when load was called even if
        // open() runs again meanwhile.
        val currentRoleId = _roleId.value
        screenModelScope.launch {
            _isLoading.value = true
            try {
                val (list, total) = AiRoleApi.getChatHistory(
                    roleId = currentRoleId,
                    pageSize = PAGE_SIZE,
                )
                // epoch 不一致 → 已重新 open，丢弃结果
                if (epoch != epochAtRequest) return@launch
                // Example: total 45 and 30 returned messages make hasMore true, which enables
                // loadMore.
                _messages.value = list
                _total.value = total
                // 已加载条数小于总数则还有更多
                _hasMore.value = list.size < total
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 拉历史失败 role=$currentRoleId: ${e.message}")
                }
                // 拉首页失败不影响已有内容
                if (epoch == epochAtRequest && _messages.value.isEmpty()) {
                    // 仅当前 list 为空时重置分页状态
                    _hasMore.value = false
                    _total.value = 0
                }
            } finally {
                // A stale request leaves the flag alone, because the newer load it was superseded
                // by set it true itself and will clear it.
                if (epoch == epochAtRequest) {
                    _isLoading.value = false
                }
            }
        }
    }

    /**
     * 加载更早的一页：
     * 1. 以当前最后一条消息的 id 作为 beforeId
     * 2. 响应回流时校验 epoch，已重新 open 则丢弃结果
     * 3. 按 message id 去重后追加到列表末尾
     * 4. isLoadingMore 在 finally 中复位
     */
    fun loadMore() {
        if (_isLoadingMore.value || _isLoading.value || !_hasMore.value) return
        // With no messages there is no beforeId to page from, so an empty list never pages.
        val earliest = _messages.value.lastOrNull() ?: return
        val beforeId = earliest.id
        val currentRoleId = _roleId.value
        val epochAtRequest = epoch  // 入口快照
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val (list, total) = AiRoleApi.getChatHistory(
                    roleId = currentRoleId,
                    beforeId = beforeId,
                    pageSize = PAGE_SIZE,
                )
                // epoch 不一致（已重新 open）→ 丢弃本次结果
                if (epoch != epochAtRequest) return@launch
                // 按 id 去重，避免跨页重叠
                val existing = _messages.value.map { it.id }.toHashSet()
                // Example: if 2 of 15 returned messages already exist, only 13 are appended.
                val append = list.filterNot { it.id in existing }
                _messages.value = _messages.value + append
                _total.value = total
                // Continuing the example, 30 + 13 = 43 < 45 keeps hasMore true; a full 15 new
                // gives 45 and stops paging.
                _hasMore.value = _messages.value.size < total
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                if (AppConfig.App.debug) {
                    println("🟡 [$TAG] 加载更早的消息失败 role=$currentRoleId: ${e.message}")
                }
            } finally {
                // 仅当 epoch 未被新的 open 改变时才复位 isLoadingMore
                if (epoch == epochAtRequest) {
                    _isLoadingMore.value = false
                }
            }
        }
    }

    /**
     * 清空当前角色的全部历史。
     *
     * 成功且期间未重新 open 时清空本地状态、提示并回调 onCleared；
     * 失败时提示重试。isClearing 总在 finally 中复位。
     */
    fun clear(onCleared: () -> Unit) {
        // Only this flag guards clear; it ignores isLoading and the epoch, so it can overlap
        // loads.
        if (_isClearing.value) return
        val currentRoleId = _roleId.value
        val epochAtRequest = epoch
        screenModelScope.launch {
            _isClearing.value = true
            try {
                // Targets the role captured at call time, so a clear started before a role switch
                // still clears the old role.
                val ok = AiRoleApi.clearChat(currentRoleId)
                if (ok) {
                    // 期间已重新 open 则不更新状态、不提示
                    if (epoch != epochAtRequest) return@launch
                    _messages.value = emptyList()
                    _total.value = 0
                    _hasMore.value = false
                    AppToast.show("聊天记录已清空")
                    // Runs only when the server reported success and no open() happened during the
                    // request.
                    onCleared()
                } else {
                    AppToast.show("清空失败，请稍后重试")
                }
            } finally {
                // Reset without an epoch check, because a newer open() never starts its own clear.
                _isClearing.value = false
            }
        }
    }
}
