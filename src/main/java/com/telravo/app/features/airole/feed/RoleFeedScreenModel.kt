/*
 * Holds the paged list of role cards for a swipe feed, plus the loading flags the screen observes
 * as StateFlows. Outside single-role mode, construction calls loadFirstPage, and every
 * role-changed event from the app event bus calls it again. loadMore appends later pages using
 * currentPage, while loadFirstPage cancels any running page jobs and resets paging. The card
 * passed in on open is pinned first and filtered out of fetched pages, so it never appears twice.
 * Like toggles and interaction results rewrite only the matching card in place.
 */
package com.telravo.app.features.airole.feed

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch

/**
 * 刷刷流页面的数据状态（分页浏览）。
 *
 * - 首页由调用方传入的 [initialRole] 及其后续卡片组成（单角色 / 广场 / 我的）。
 * - 滑到末尾经 [loadMore] 拉取下一页，新卡片追加。
 * - [mineOnly] 模式下走「我的」接口；[singleRole] 为单角色模式：不拉取后续。
 */
class RoleFeedScreenModel(
    private val initialRole: AiRoleCard? = null,
    private val mineOnly: Boolean = false,
    private val singleRole: Boolean = false,
) : ScreenModel {

    /**
     * Id of the card passed in on open; every fetched page is filtered against it.
     */
    private val pinnedRoleId: String = initialRole?.roleId.orEmpty()
    private val _roles = MutableStateFlow(listOfNotNull(initialRole))
    val roles: StateFlow<List<AiRoleCard>> = _roles.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    /**
     * Starts false in single-role mode, which, together with the guard in loadMore, means that
     * mode never pages.
     */
    private val _hasMore = MutableStateFlow(!singleRole)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /** 广场排序，默认 hot。 */
    private val _sort = MutableStateFlow("hot")
    val sort: StateFlow<String> = _sort.asStateFlow()

    /**
     * Last page merged into the list; it is reset to 1 on reload and advanced only after a page is
     * kept.
     */
    private var currentPage = 1
    /**
     * Kept so a new first-page load can cancel both the previous reload and any in-flight
     * next-page request.
     */
    private var loadJob: Job? = null
    private var moreJob: Job? = null

    /** pager 上报的当前可见页。 */
    var currentIndex: Int = 0
        private set

    /** 非单角色模式：拉取首页，并在收到角色变更事件时重拉首页。 */
    init {
        if (!singleRole) {
            loadFirstPage()
            screenModelScope.launch {
                // Runs in screenModelScope, so collection lasts as long as the screen model.
                AppEventBus.events.filterIsInstance<AppEvent.AiRoleChanged>().collect {
                    if (AppConfig.App.debug) {
                        println("\ud83d\udfe2 [RoleFeedSM] 收到角色变更事件，重拉首页")
                    }
                    loadFirstPage()
                }
            }
        }
    }

    /** 页面上报当前可见页。 */
    fun onPageChanged(index: Int) {
        currentIndex = index
    }

    /** 切换广场排序并重拉首页；单角色 / 我的模式忽略（无排序语义）。 */
    fun setSort(sort: String) {
        if (mineOnly || singleRole || _sort.value == sort) return
        _sort.value = sort
        loadFirstPage(resetPosition = true)
    }

    /**
     * Returns the cards and whether the server reports further pages; mine mode ignores the sort.
     */
    private suspend fun fetchPage(page: Int): Pair<List<AiRoleCard>, Boolean> =
        if (mineOnly) AiRoleApi.getMine(page) else AiRoleApi.getPlaza(page, sort = _sort.value)

    /**
     * 重拉首页。[resetPosition] 为 true 或存在置顶角色时把当前页重置为 0。
     * 置顶角色始终放在列表首位（见 [withPinned]）；新一轮加载会取消上一轮请求。
     */
    fun loadFirstPage(resetPosition: Boolean = false) {
        if (singleRole) return // 单角色模式无流可刷
        loadJob?.cancel()
        moreJob?.cancel()
        loadJob = screenModelScope.launch {
            _isLoading.value = true
            currentPage = 1
            // With a pinned card, the pager goes back to index 0 on every reload, where withPinned
            // has placed that card.
            if (resetPosition || pinnedRoleId.isNotEmpty()) currentIndex = 0
            try {
                val (roles, hasMore) = fetchPage(1)
                // For example, pinned a and page [b, a, c] give [a, b, c].
                _roles.value = withPinned(roles)
                _hasMore.value = hasMore
                if (AppConfig.App.debug) {
                    println(
                        "\ud83d\udfe2 [RoleFeedSM] 首页: ${roles.size} 条, " +
                            "sort=${if (mineOnly) "mine" else _sort.value}, hasMore=$hasMore",
                    )
                }
            } finally {
                // The finally block clears the flag even on failure or cancellation.
                _isLoading.value = false
            }
        }
    }

    /** 加载下一页，结果追加到列表。 */
    fun loadMore() {
        // Also blocked while a first page loads, because that reload resets currentPage and
        // replaces the list.
        if (singleRole || _isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        moreJob = screenModelScope.launch {
            _isLoadingMore.value = true
            val nextPage = currentPage + 1
            // The sort is captured before the request so a change during the await can be
            // detected.
            val sortAtRequest = _sort.value
            try {
                val (roles, hasMore) = fetchPage(nextPage)
                if (sortAtRequest != _sort.value) {
                    // 翻页期间被换了排序：本页内容属于旧排序，丢弃免得和新排序混页
                    if (AppConfig.App.debug) {
                        println("\ud83d\udfe2 [RoleFeedSM] 翻页期间排序已变更，丢弃本次结果")
                    }
                    return@launch
                }
                // 过滤掉置顶角色，避免出现两张一样的卡片
                _roles.value += roles.filter { it.roleId != pinnedRoleId }
                _hasMore.value = hasMore
                // If the fetch throws or the page is discarded, currentPage stays the same, so the
                // next call requests the same page again.
                currentPage = nextPage
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    /** 每个角色进行中的点赞请求。 */
    private val likeJobs = mutableMapOf<String, Job>()

    /**
     * 点赞 / 取消点赞。同一角色同时只放一个请求在飞（进行中再点忽略）；
     * 成功后以接口返回值更新对应卡片。
     */
    fun toggleLike(roleId: String) {
        if (roleId.isBlank()) return
        // Finished jobs stay in the map; only an active one blocks a new request.
        if (likeJobs[roleId]?.isActive == true) {
            if (AppConfig.App.debug) {
                println("\ud83d\udfe2 [RoleFeedSM] 点赞请求在飞，忽略重复点击 role=$roleId")
            }
            return
        }
        val current = _roles.value.firstOrNull { it.roleId == roleId } ?: return
        // The target flips the card's state as shown at click time. The card is not changed until
        // the server answers, and then it takes the server's count and flag, so a failed request
        // leaves it as it was.
        val target = !current.isLiked
        likeJobs[roleId] = screenModelScope.launch {
            val resp = AiRoleApi.setRoleLike(roleId, target)
            if (!resp.ok) {
                if (AppConfig.App.debug) {
                    println("\ud83d\udfe1 [RoleFeedSM] 点赞失败 role=$roleId: ${resp.message}")
                }
                return@launch
            }
            applyInteract(roleId, likeCount = resp.likeCount, isLiked = resp.isLiked)
        }
    }

    /** 评论 / 点赞后以接口返回值校准对应卡片的计数与状态（传 null 表示不改）。 */
    fun applyInteract(
        roleId: String,
        likeCount: Int? = null,
        commentCount: Int? = null,
        isLiked: Boolean? = null,
    ) {
        // Nothing to change when all values are null.
        if (roleId.isBlank() || (likeCount == null && commentCount == null && isLiked == null)) return
        _roles.value = _roles.value.map {
            if (it.roleId != roleId) it
            else it.copy(
                likeCount = likeCount ?: it.likeCount,
                commentCount = commentCount ?: it.commentCount,
                isLiked = isLiked ?: it.isLiked,
            )
        }
    }

    /** 把置顶卡（当前列表里的拷贝优先，否则用打开时传入的原对象）放到列表首位，去重。 */
    private fun withPinned(plaza: List<AiRoleCard>): List<AiRoleCard> {
        // Prefers the copy already in the list, so counts updated through applyInteract survive a
        // reload.
        val pinned = _roles.value.firstOrNull { it.roleId == pinnedRoleId } ?: initialRole
        // 单角色模式：只展示置顶的这一张
        if (singleRole) return listOfNotNull(pinned)
        val rest = plaza.filter { it.roleId != pinnedRoleId }
        return if (pinned == null) rest else listOf(pinned) + rest
    }

    /**
     * 从列表剪除单个角色（角色被删除后用）。只移除、不动其余卡片；
     * 列表被删空时不再加载更多。
     */
    fun removeRole(roleId: String) {
        if (roleId.isBlank()) return
        val kept = _roles.value.filterNot { it.roleId == roleId }
        // Same size means no card had this id, so the flow is not reassigned.
        if (kept.size == _roles.value.size) return
        _roles.value = kept
        // Clearing hasMore stops loadMore; the next loadFirstPage sets it again from the server.
        if (kept.isEmpty()) _hasMore.value = false
    }

    companion object {
        private const val TAG = "RoleFeedSM"
    }
}
