/*
 * Keeps a paged list of the current user's AI role cards and exposes it to the UI as read-only
 * StateFlows, along with flags for loading, loading more, whether more pages exist, and
 * submitting. loadFirstPage replaces the list with page 1, and loadMore appends the next page.
 * Both record the account epoch at call time and drop their response if an AccountChanged event
 * bumped the epoch in the meantime. setPublish and delete share the isSubmitting flag and post
 * AiRoleChanged on success, which this same model collects to reload page 1.
 */
package com.telravo.app.features.airole.mine

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.api.model.aiRolePublishToast
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.ui.AppToast

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

/**
 * 我的作品页 ScreenModel。
 *
 * - 分页拉取当前用户的角色。
 * - 发布/下架、删除：提交中禁用重复点击，成功后广播角色变更事件。
 */
class MyRolesScreenModel : ScreenModel {

    companion object {
        private const val TAG = "MyRolesSM"
    }

    private val _roles = MutableStateFlow<List<AiRoleCard>>(emptyList())
    val roles: StateFlow<List<AiRoleCard>> = _roles.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(true)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    private val _isSubmitting = MutableStateFlow(false)
    val isSubmitting: StateFlow<Boolean> = _isSubmitting.asStateFlow()

    /**
     * Holds the last page actually merged into the list; loadMore requests currentPage + 1 and
     * only advances it after keeping the response, so a dropped or failed request retries the same
     * page.
     */
    private var currentPage = 1

    /** 账号代际：账号切换时自增，用于丢弃旧账号的在途响应 */
    private var accountEpoch = 0

    init {
        loadFirstPage()

        // 订阅角色变更事件，自动重拉列表
        screenModelScope.launch {
            // Because setPublish and delete post this event, a successful action ends in a full
            // reload from page 1 rather than a local edit of the list.
            AppEventBus.events.filterIsInstance<AppEvent.AiRoleChanged>().collect {
                if (AppConfig.App.debug) println("🟢 [MyRolesSM] 收到角色变更事件，重拉我的作品")
                loadFirstPage()
            }
        }
        // 监听账号切换：丢弃旧在途响应并重拉
        screenModelScope.launch {
            AppEventBus.events.filterIsInstance<AppEvent.AccountChanged>().collect {
                if (AppConfig.App.debug) println("🟢 [MyRolesSM] AccountChanged：清空并重拉我的作品")
                // Bumping the epoch first makes every request launched under the old account
                // discard its result, and clearing the list keeps the old account's roles off
                // screen while page 1 loads.
                accountEpoch++
                _roles.value = emptyList()
                _hasMore.value = true
                currentPage = 1
                loadFirstPage()
            }
        }
    }

    override fun onDispose() {
        super.onDispose()
    }

    fun loadFirstPage() {
        // Captured before the suspend call so the check after getMine can tell whether the account
        // changed while it was pending; if getMine throws, only isLoading is reset and the list
        // stays as it was.
        val epoch = accountEpoch
        screenModelScope.launch {
            _isLoading.value = true
            currentPage = 1
            try {
                val (list, more) = AiRoleApi.getMine(page = 1)
                if (epoch != accountEpoch) return@launch // 账号已切换，丢弃旧响应
                _roles.value = list
                _hasMore.value = more
                if (AppConfig.App.debug) println("🟢 [$TAG] 我的作品首页: ${list.size} 条, hasMore=$more")
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun loadMore() {
        // Skips while a page is being appended, when the server reported no more, or while page 1
        // loads, so an append can't land on top of a reset; e.g. with currentPage 2 and hasMore
        // true, page 3 is fetched, appended, and currentPage becomes 3.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        val epoch = accountEpoch
        screenModelScope.launch {
            _isLoadingMore.value = true
            try {
                val nextPage = currentPage + 1
                val (list, more) = AiRoleApi.getMine(page = nextPage)
                if (epoch != accountEpoch) return@launch // 账号已切换，丢弃旧响应
                // Appends without removing duplicates.
                _roles.value = _roles.value + list
                _hasMore.value = more
                currentPage = nextPage
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /** 发布/下架。 */
    fun setPublish(roleId: String, publish: Boolean) {
        // The flag is checked and set before launching, so a second tap is ignored even before the
        // first coroutine starts; delete shares the same flag, so neither action can start while
        // the other is pending.
        if (_isSubmitting.value) return
        _isSubmitting.value = true
        screenModelScope.launch {
            try {
                val result = AiRoleApi.setPublish(roleId, publish)
                if (result.ok) {
                    // The toast text comes from the requested action plus the publish and audit
                    // statuses the server returned.
                    AppToast.show(aiRolePublishToast(publish, result.publishStatus, result.auditStatus))
                    // 通知事件总线：角色发布/下架成功
                    AppEventBus.post(AppEvent.AiRoleChanged)
                } else {
                    // A rejected request shows the server's message, while a thrown exception
                    // falls to the generic retry toast below.
                    AppToast.show(result.message)
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 发布状态切换失败: ${e.message}")
                AppToast.show("操作失败，请重试")
            } finally {
                // Runs on success, rejection and exception alike, re-enabling both actions.
                _isSubmitting.value = false
            }
        }
    }

    /** 删除。 */
    fun delete(roleId: String) {
        if (_isSubmitting.value) return
        _isSubmitting.value = true
        screenModelScope.launch {
            try {
                val result = AiRoleApi.delete(roleId)
                if (result.ok) {
                    AppToast.show("已删除")
                    // 通知事件总线：角色删除成功
                    AppEventBus.post(AppEvent.AiRoleChanged)
                } else {
                    // As with publishing, a server rejection shows its own message and the list is
                    // not reloaded.
                    AppToast.show(result.message)
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 删除失败: ${e.message}")
                AppToast.show("操作失败，请重试")
            } finally {
                _isSubmitting.value = false
            }
        }
    }
}
