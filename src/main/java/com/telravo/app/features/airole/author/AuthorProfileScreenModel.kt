/*
 * Holds the state for an author's profile screen: the author's info, whether their card is hidden,
 * their paged list of AI role cards, and whether the current user follows them. Each loader
 * launches a coroutine on screenModelScope and publishes its results through StateFlows. Failures
 * are printed only in debug builds and otherwise leave earlier values in place. With autoLoad,
 * construction starts the author, follow and first-page loads together; without it, a caller
 * starts the works list through ensureLoaded or loadFirstPage. Toggling follow updates isFollowing
 * and the author's follower count together.
 */
package com.telravo.app.features.airole.author

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.FriendApi
import com.telravo.app.api.ProfileCache
import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.api.model.ChatFriend
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.service.OpenIMService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AuthorProfileScreenModel(
    private val userId: String,
    private val autoLoad: Boolean = true,
) : ScreenModel {

    companion object {
        private const val TAG = "AuthorProfileSM"
        /**
         * 403 from the author info call means the card is hidden rather than a plain failure; 400
         * from follow or unfollow is handled as already being in the target state.
         */
        private const val CODE_CARD_FORBIDDEN = 403
        private const val CODE_FOLLOW_NOOP = 400
    }

    private val _author = MutableStateFlow<ChatFriend?>(null)
    val author: StateFlow<ChatFriend?> = _author.asStateFlow()

    /**
     * Turns true once the info call ends, whether it succeeded or failed, so the UI can tell a
     * pending load from a missing author.
     */
    private val _authorLoaded = MutableStateFlow(false)
    val authorLoaded: StateFlow<Boolean> = _authorLoaded.asStateFlow()

    private val _cardHidden = MutableStateFlow(false)
    val cardHidden: StateFlow<Boolean> = _cardHidden.asStateFlow()

    private val _roles = MutableStateFlow<List<AiRoleCard>>(emptyList())
    val roles: StateFlow<List<AiRoleCard>> = _roles.asStateFlow()

    private val _roleTotal = MutableStateFlow(0L)
    val roleTotal: StateFlow<Long> = _roleTotal.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    /**
     * Set true after the first-page request ends, success or not, and never reset.
     */
    private val _loaded = MutableStateFlow(false)
    val loaded: StateFlow<Boolean> = _loaded.asStateFlow()

    private val _isLoadingMore = MutableStateFlow(false)
    val isLoadingMore: StateFlow<Boolean> = _isLoadingMore.asStateFlow()

    private val _hasMore = MutableStateFlow(false)
    val hasMore: StateFlow<Boolean> = _hasMore.asStateFlow()

    /**
     * Seeded from ProfileCache so a value shows before checkFollow returns; a null cache entry
     * counts as not following.
     */
    private val _isFollowing = MutableStateFlow(ProfileCache.isFollowing(userId) ?: false)
    val isFollowing: StateFlow<Boolean> = _isFollowing.asStateFlow()

    /**
     * Computed once at construction; a blank userId is never treated as self.
     */
    val isSelf: Boolean = userId.isNotBlank() && userId == OpenIMService.currentUserID()

    private val _isTogglingFollow = MutableStateFlow(false)
    val isTogglingFollow: StateFlow<Boolean> = _isTogglingFollow.asStateFlow()

    private var currentPage = 1
    /**
     * Makes ensureLoaded start at most one first-page load; calling loadFirstPage directly does
     * not check it.
     */
    private var worksRequested = false

    init {
        if (autoLoad) {
            loadAuthor()
            checkFollow()
            ensureLoaded()
        }
    }

    fun ensureLoaded() {
        if (worksRequested) return
        worksRequested = true
        loadFirstPage()
    }

    private fun loadAuthor() {
        screenModelScope.launch {
            try {
                _author.value = FriendApi.getInfo(userId, true, false)
            } catch (e: ApiException) {
                // On 403 only cardHidden is set and author stays null.
                if (e.code == CODE_CARD_FORBIDDEN) {
                    _cardHidden.value = true
                } else {
                    if (AppConfig.App.debug) println("🟡 [$TAG] 作者资料失败 user=$userId code=${e.code} msg=${e.serverMessage}")
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 作者资料异常 user=$userId: ${e.message}")
            } finally {
                _authorLoaded.value = true
            }
        }
    }

    fun loadFirstPage() {
        screenModelScope.launch {
            _isLoading.value = true
            // Only this method resets currentPage, and only a successful loadMore advances it.
            currentPage = 1
            try {
                val (list, hasMore, total) = AiRoleApi.getByAuthor(userId, 1)
                // The list is replaced outright; on failure the previous roles, hasMore and total
                // are kept.
                _roles.value = list
                _hasMore.value = hasMore
                _roleTotal.value = total.toLong()
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 作品首页异常 user=$userId: ${e.message}")
            } finally {
                _loaded.value = true
                _isLoading.value = false
            }
        }
    }

    fun loadMore() {
        // These guards are read before the coroutine starts, so no page is requested while the
        // first page or another page is in flight, or once hasMore is false.
        if (_isLoadingMore.value || !_hasMore.value || _isLoading.value) return
        screenModelScope.launch {
            _isLoadingMore.value = true
            val nextPage = currentPage + 1
            try {
                val (list, hasMore, total) = AiRoleApi.getByAuthor(userId, nextPage)
                // Pages are appended; with currentPage 2 this requests page 3 and sets currentPage
                // to 3 on success, while a failure leaves it at 2 so the next call asks for page 3
                // again.
                _roles.value = _roles.value + list
                _hasMore.value = hasMore
                _roleTotal.value = total.toLong()
                currentPage = nextPage
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 作品分页异常 user=$userId page=$nextPage: ${e.message}")
            } finally {
                _isLoadingMore.value = false
            }
        }
    }

    private fun checkFollow() {
        // On one's own profile no request is made and isFollowing keeps its cached seed.
        if (isSelf) return
        screenModelScope.launch {
            try {
                _isFollowing.value = FriendApi.checkFollow(userId).isFollowed
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 关注状态查询失败 user=$userId: ${e.message}")
            }
        }
    }

    fun toggleFollow() {
        if (isSelf || _isTogglingFollow.value) return
        // The target is fixed before launching, from the state at tap time: currently following
        // gives an unfollow.
        val target = !_isFollowing.value
        screenModelScope.launch {
            _isTogglingFollow.value = true
            try {
                if (target) FriendApi.follow(userId) else FriendApi.unfollow(userId)
                applyFollowed(target)
            } catch (e: ApiException) {
                // This code is taken as the follow state already matching the target
                if (e.code == CODE_FOLLOW_NOOP) {
                    applyFollowed(target)
                } else {
                    if (AppConfig.App.debug) println("🟡 [$TAG] 关注操作失败 user=$userId target=$target code=${e.code} msg=${e.serverMessage}")
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [$TAG] 关注操作异常 user=$userId: ${e.message}")
            } finally {
                _isTogglingFollow.value = false
            }
        }
    }

    private fun applyFollowed(followed: Boolean) {
        // Returning when the state already matches keeps the follower count from being adjusted
        // twice for the same change.
        if (_isFollowing.value == followed) return
        _isFollowing.value = followed
        // The count is adjusted locally: 10 followers and an unfollow gives 9, while 0 stays 0
        // through coerceAtLeast; a null author stays null.
        _author.value = _author.value?.copy(
            followerCount = (_author.value!!.followerCount + if (followed) 1 else -1).coerceAtLeast(0),
        )
    }
}
