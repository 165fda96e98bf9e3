/*
 * Backs a friend profile screen: it holds the profile, relationship flags and post list as state
 * flows that the screen observes, and the screen's actions call these methods. Construction seeds
 * state from ProfileCache right away, then starts separate coroutines to check friendship, detail,
 * follow status, merchant card and sent requests, and pending requests only when opened from an
 * apply notification. These coroutines run concurrently and write the same flows, so the last
 * write to finish wins. A bus collector keeps the follow flag in sync and reloads detail on
 * refresh events for this user. User actions such as follow, add, reject, delete, unblock and like
 * call the APIs and update the flows, mostly only after the server call succeeds.
 */
package com.telravo.app.features.profile

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.CircleApi
import com.telravo.app.api.FriendApi
import com.telravo.app.api.GroupBuyApi
import com.telravo.app.api.ProfileCache
import com.telravo.app.api.model.ChatFriend
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.api.model.FriendSource
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.network.ApiException
import com.telravo.app.core.ui.AppToast
import com.telravo.app.core.util.AppLogger
import com.telravo.app.openim.OpenIMConversationManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Picks the first non-blank value in this order: trimmed nickname, trimmed remark, trimmed
 * knownName, then the user number with a prefix. For example, nickname " ", remark "" and
 * knownName "" with userNo "123" give "用户123". If all are blank, knownName is returned untrimmed.
 */
fun resolveProfileShowName(
    nickname: String,
    remark: String,
    userNo: String,
    knownName: String,
): String {
    val trimmedNickname = nickname.trim()
    val trimmedRemark = remark.trim()
    val trimmedKnown = knownName.trim()
    return when {
        trimmedNickname.isNotBlank() -> trimmedNickname
        trimmedRemark.isNotBlank() -> trimmedRemark
        trimmedKnown.isNotBlank() -> trimmedKnown
        userNo.isNotBlank() -> "用户${userNo.trim()}"
        else -> knownName
    }
}

class FriendProfileScreenModel(
    internal val peerUserID: String,
    showName: String,
    faceURL: String,
    private val source: FriendSource = FriendSource.SEARCH,
    private val fromApplyNotification: Boolean = false,
) : ScreenModel {
    /**
     * The initial name and avatar come from the caller, so the screen can show something before
     * any network result; displayId stays empty until detail loads.
     */
    private val _profile =
        MutableStateFlow(
            FriendProfileUI(
                userID = peerUserID,
                showName = showName.trim(),
                faceURL = faceURL,
                displayId = "",
            ),
        )
    val profile: StateFlow<FriendProfileUI> = _profile.asStateFlow()

    /** 用户详情首次加载完成 */
    private val _profileLoaded = MutableStateFlow(false)
    val profileLoaded: StateFlow<Boolean> = _profileLoaded.asStateFlow()

    /**
     * Stops loadUserDetail from starting again while one load is still running.
     */
    internal var isLoadingDetail = false

    internal val _isBlocked = MutableStateFlow(false)
    val isBlocked: StateFlow<Boolean> = _isBlocked.asStateFlow()

    internal val _isFollowing = MutableStateFlow(false)
    val isFollowing: StateFlow<Boolean> = _isFollowing.asStateFlow()

    internal val _isFriend = MutableStateFlow(false)
    val isFriend: StateFlow<Boolean> = _isFriend.asStateFlow()

    /** 是否正在发送好友申请（防重复点击） */
    private val _isAddingFriend = MutableStateFlow(false)
    val isAddingFriend: StateFlow<Boolean> = _isAddingFriend.asStateFlow()

    /** 删除好友请求中 */
    internal val _isDeletingFriend = MutableStateFlow(false)
    val isDeletingFriend: StateFlow<Boolean> = _isDeletingFriend.asStateFlow()

    /** 对方是否向我发起好友申请 */
    internal val _hasPendingRequest = MutableStateFlow(false)
    val hasPendingRequest: StateFlow<Boolean> = _hasPendingRequest.asStateFlow()

    /**
     * Id of the incoming application that addFriend accepts and rejectFriend refuses; 0 means none
     * is known.
     */
    private var pendingApplyId: Long = 0

    /** 是否已向对方发出过好友申请（等待对方处理） */
    private val _hasSentRequest = MutableStateFlow(false)
    val hasSentRequest: StateFlow<Boolean> = _hasSentRequest.asStateFlow()

    /** 是否跳过本次 FriendProfileRefreshed 事件里的自广播 */
    internal var skipSelfBroadcastEvent = false

    internal val _posts = MutableStateFlow<List<CirclePostItem>>(emptyList())
    val posts: StateFlow<List<CirclePostItem>> = _posts.asStateFlow()

    private val _postsHasMore = MutableStateFlow(false)
    val postsHasMore: StateFlow<Boolean> = _postsHasMore.asStateFlow()

    private val _postsIsLoading = MutableStateFlow(false)
    val postsIsLoading: StateFlow<Boolean> = _postsIsLoading.asStateFlow()

    /**
     * Last page of posts that loaded successfully; loadMorePosts requests the page after it.
     */
    private var postsPage = 1

    init {
        // The cache fills in the profile and flags before any network result, so the first frame
        // is not empty; null cache entries leave the defaults in place.
        ProfileCache.getFriend(peerUserID)?.let(::applyFriendToProfile)
        ProfileCache.isFriend(peerUserID)?.let { _isFriend.value = it }
        ProfileCache.isFollowing(peerUserID)?.let { _isFollowing.value = it }

        screenModelScope.launch {
            checkFriendship(peerUserID)
        }
        screenModelScope.launch {
            loadUserDetail(peerUserID)
        }
        screenModelScope.launch {
            checkFollowStatus(peerUserID)
        }
        screenModelScope.launch {
            loadMerchantCard(peerUserID)
        }

        // The pending-request check only runs for the apply-notification entry point, so
        // hasPendingRequest stays false otherwise.
        if (fromApplyNotification) {
            screenModelScope.launch {
                checkPendingFriendRequest(peerUserID)
            }
        }

        screenModelScope.launch {
            checkSentFriendRequest(peerUserID)
        }

        screenModelScope.launch {
            AppEventBus.events.collect { event ->
                when (event) {
                    is AppEvent.FollowChanged -> {
                        if (event.userId == peerUserID) {
                            _isFollowing.value = event.isFollowing
                        }
                    }
                    is AppEvent.FriendProfileRefreshed -> {
                        // Events for other users are ignored; return@collect ends only this event,
                        // and collecting goes on.
                        if (event.userId != peerUserID) return@collect
                        // The flag is cleared as it is consumed, so only one event is skipped per
                        // load.
                        if (skipSelfBroadcastEvent) {
                            skipSelfBroadcastEvent = false
                            return@collect
                        }
                        loadUserDetail(peerUserID)
                    }
                    else -> {}
                }
            }
        }

    }

    /** 关注/取关（乐观更新：按钮即时切换文案，后台调接口，失败自动回滚） */
    fun toggleFollow() {
        // Optimistic update: the flag flips before the request. If the request fails, it goes
        // back, e.g. false → true and then back to false.
        val target = !_isFollowing.value
        _isFollowing.value = target
        AppLogger.d { "🟢 [FriendProfile] toggleFollow -> $target" }
        val userID = _profile.value.userID
        screenModelScope.launch {
            try {
                if (target) FriendApi.follow(userID) else FriendApi.unfollow(userID)
            } catch (e: Exception) {
                _isFollowing.value = !target
                AppLogger.d { "🟡 [FriendProfile] toggleFollow 失败: ${e.message}" }
            }
        }
    }

    /** 点赞/取消点赞 */
    fun toggleLike(post: CirclePostItem) {
        screenModelScope.launch {
            try {
                val updated = CircleApi.toggleLike(post)
                // The post with the same id is replaced by the item the server returns; other
                // posts are kept.
                _posts.value = _posts.value.map { if (it.id == post.id) updated else it }
            } catch (e: Exception) {
                AppLogger.d { "🟡 [FriendProfile] toggleLike 失败: ${e.message}" }
            }
        }
    }

    /** 删除帖子 */
    fun deletePost(postId: String, onResult: (Boolean) -> Unit = {}) {
        screenModelScope.launch {
            try {
                CircleApi.deletePost(postId)
                // The post is removed locally only after the server delete succeeds, and onResult
                // reports which path was taken.
                _posts.value = _posts.value.filterNot { it.id == postId }
                onResult(true)
            } catch (e: Exception) {
                AppLogger.d { "🟡 [FriendProfile] deletePost 失败: ${e.message}" }
                onResult(false)
            }
        }
    }

    /**
     * Accepts the other user's application when one is pending; otherwise sends a new application.
     */
    fun addFriend() {
        val userID = _profile.value.userID
        // The isAddingFriend flag blocks repeat taps until the finally block clears it.
        if (userID.isBlank() || _isAddingFriend.value) return
        _isAddingFriend.value = true
        screenModelScope.launch {
            try {
                if (_hasPendingRequest.value) {
                    // 对方已发起申请 → 同意
                    FriendApi.applyAgree(pendingApplyId)
                    _isFriend.value = true
                    _hasPendingRequest.value = false
                    AppToast.show("已同意好友申请")
                } else {
                    // A true result is treated as becoming friends at once. A false result means
                    // the request is waiting for the other side.
                    val submitted = FriendApi.apply(
                        userId = userID,
                        source = source,
                        reason = "请求添加好友",
                        remark = "",
                    )
                    if (submitted) {
                        _isFriend.value = true
                        _hasSentRequest.value = false
                        AppToast.show("已添加为好友")
                        // Tells other listeners that this user's profile changed; this model's own
                        // collector may skip it if skipSelfBroadcastEvent is still set.
                        AppEventBus.post(AppEvent.FriendProfileRefreshed(userID))
                    } else {
                        _hasSentRequest.value = true
                        AppToast.show("好友申请已发送")
                    }
                }
            } catch (e: ApiException) {
                AppLogger.d { "🟡 [FriendProfile] 添加好友失败: ${e.message}" }
            } catch (e: Exception) {
                AppLogger.d { "🟡 [FriendProfile] 添加好友失败: ${e.message}" }
            } finally {
                _isAddingFriend.value = false
            }
        }
    }

    /** 拒绝对方好友申请 */
    fun rejectFriend() {
        // Does nothing unless there is a pending request with a positive application id.
        if (!_hasPendingRequest.value) return
        val applyId = pendingApplyId
        if (applyId <= 0) return
        screenModelScope.launch {
            try {
                FriendApi.applyRefuse(applyId)
                // The id is cleared only after the refuse succeeds, so a failed attempt can be
                // retried.
                pendingApplyId = 0L
                _hasPendingRequest.value = false
            } catch (e: Exception) {
                AppLogger.d { "🟡 [FriendProfile] rejectFriend 失败: ${e.message}" }
            }
        }
    }

    /**
     * 删除好友
     * @param onDone 删除成功回调
     */
    fun deleteFriend(onDone: () -> Unit = {}) {
        val userID = _profile.value.userID
        // The isDeletingFriend flag blocks repeat taps; onDone is called only when the delete
        // succeeds.
        if (userID.isBlank() || _isDeletingFriend.value) return
        _isDeletingFriend.value = true
        screenModelScope.launch {
            try {
                FriendApi.deleteFriend(userID)
                _isFriend.value = false
                onDone()
            } catch (e: Exception) {
                AppLogger.d { "🟡 [FriendProfile] deleteFriend 失败: ${e.message}" }
            } finally {
                _isDeletingFriend.value = false
            }
        }
    }

    /** 解除拉黑 */
    fun unblockFriend() {
        val userID = _profile.value.userID
        // Returns early unless the user is currently marked as blocked.
        if (userID.isBlank() || !_isBlocked.value) return
        screenModelScope.launch {
            try {
                FriendApi.removeBlack(userID)
                _isBlocked.value = false
            } catch (e: Exception) {
                AppLogger.d { "🟡 [FriendProfile] unblockFriend 失败: ${e.message}" }
            }
        }
    }

    /** 一键发消息：构造单聊会话ID后回调 */
    fun openChat(onReady: (String) -> Unit) {
        val userID = _profile.value.userID
        if (userID.isBlank()) {
            AppLogger.d { "🟡 [FriendProfile] openChat: userID 为空，忽略" }
            return
        }
        // 会话类型 1：单聊
        val cid = runCatching {
            OpenIMConversationManager.getConversationIDBySessionType(userID, 1)
        }.onFailure {
            AppLogger.d { "🟡 [FriendProfile] openChat 构造会话ID异常 userID=$userID: ${it.message}" }
        }.getOrDefault("")

        // onReady is called only with a non-empty conversation id; otherwise the user sees a
        // toast.
        if (cid.isNotEmpty()) {
            onReady(cid)
        } else {
            AppLogger.d { "🟡 [FriendProfile] openChat 构造会话ID失败 userID=$userID" }
            AppToast.show("打开聊天失败，请重试")
        }
    }

    /** 检查对方是否已向自己发起好友申请（fromApplyNotification 入口使用） */
    private suspend fun checkPendingFriendRequest(userID: String) {
        try {
            val friendStatus = FriendApi.checkFriend(userID)
            // An existing friendship clears any pending state, so there is nothing to accept.
            if (friendStatus.isFriend) {
                pendingApplyId = 0L
                _hasPendingRequest.value = false
                return
            }

            val resp = FriendApi.applyList()
            // Server user ids are compared as strings, and only entries with status 1 count as
            // pending; the first match gives the application id.
            val pending = resp.firstOrNull { it.userId.toString() == userID && it.status == 1 }
            pendingApplyId = pending?.applyId ?: 0L
            _hasPendingRequest.value = pending != null
            AppLogger.d { "🟢 [FriendProfile] checkPendingRequest $userID -> hasPending=${pending != null}, applyId=$pendingApplyId" }
        } catch (e: Exception) {
            AppLogger.d { "🟡 [FriendProfile] 检查待处理申请失败: ${e.message}" }
        }
    }

    /** 检查自己是否已向对方发出好友申请 */
    private suspend fun checkSentFriendRequest(userID: String) {
        try {
            val resp = FriendApi.sentApplicationList()
            // Counts only applications to this user whose handleResult is 0.
            val found = resp.any { it.toUserId == userID && it.handleResult == 0 }
            _hasSentRequest.value = found
            AppLogger.d { "🟢 [FriendProfile] checkSentRequest $userID -> hasSent=$found" }
        } catch (e: Exception) {
            AppLogger.d { "🟡 [FriendProfile] 检查已发送申请失败: ${e.message}" }
        }
    }

    private suspend fun checkFriendship(userID: String) {
        try {
            val status = FriendApi.checkFriend(userID)
            _isFriend.value = status.isFriend
            // This only ever sets the blocked flag to true; clearing it comes from
            // applyFriendToProfile or unblock.
            if (status.isBlocked) {
                _isBlocked.value = true
            }
            AppLogger.d { "🟢 [FriendProfile] checkFriend $userID -> isFriend=${status.isFriend}, isBlocked=${status.isBlocked}" }
        } catch (e: Exception) {
            AppLogger.d { "🟡 [FriendProfile] 检查好友关系失败: ${e.message}" }
        }
    }

    private suspend fun checkFollowStatus(userID: String) {
        try {
            val status = FriendApi.checkFollow(userID)
            _isFollowing.value = status.isFollowed
            AppLogger.d { "🟢 [FriendProfile] checkFollow $userID -> isFollowed=${status.isFollowed}" }
        } catch (e: Exception) {
            AppLogger.d { "🟡 [FriendProfile] 检查关注状态失败: ${e.message}" }
        }
    }

    // ──── 接口数据加载 ────

    private suspend fun loadMerchantCard(userID: String) {
        // If there is no card, or the card is not bound, the profile is left without a merchant
        // card.
        val card = GroupBuyApi.getMerchantCard(userID) ?: return
        if (!card.bound) return
        _profile.update { it.copy(merchantCard = card) }
    }

    internal suspend fun loadUserDetail(userID: String) {
        if (isLoadingDetail) return
        isLoadingDetail = true
        // Set before the request, so the skip covers refresh events that arrive during or after
        // this load.
        skipSelfBroadcastEvent = true
        try {
            // The inner try logs failures, so the outer finally always resets the guard and marks
            // the profile as loaded.
            try {
                val friend = FriendApi.getInfo(userID)
                if (friend != null) {
                    applyFriendToProfile(friend)
                }
            } catch (e: ApiException) {
                AppLogger.d { "🟡 [FriendProfile] 加载用户详情失败: ${e.message}" }
            } catch (e: Exception) {
                AppLogger.d { "🟡 [FriendProfile] 加载用户详情失败: ${e.message}" }
            }
        } finally {
            isLoadingDetail = false
            _profileLoaded.value = true
        }
    }

    private fun applyFriendToProfile(friend: ChatFriend) {
        // Only the exact value "Y" marks the user as blocked; any other value clears the flag.
        _isBlocked.value = friend.black == "Y"
        _profile.value = _profile.value.copy(
            showName = resolveProfileShowName(
                friend.nickname,
                friend.remark,
                friend.userNo,
                _profile.value.showName.takeIf { it.isNotBlank() && it != peerUserID }.orEmpty(),
            ),
            nickname = friend.nickname.trim().ifBlank { _profile.value.nickname },
            faceURL = friend.portrait.ifBlank { _profile.value.faceURL },
            displayId = friend.userNo.ifBlank { _profile.value.displayId },
            genderCode = friend.gender,
            followingCount = friend.followCount,
            fanCount = friend.followerCount,
            followListHidden = friend.followListHidden,
            fansListHidden = friend.fansListHidden,
            signature = friend.intro,
            remark = friend.remark.ifBlank { _profile.value.remark },
            isVip = friend.isVip,
            vipLevel = friend.vipLevel,
            isPrettyNumber = friend.isPrettyNumber,
            riskLevel = friend.riskLevel,
            bgType = friend.bgType,
            bgUrl = friend.bgUrl,
            bgPoster = friend.bgPoster,
            allowAddFriend = friend.allowAddFriend,
            allowFollow = friend.allowFollow,
            allowCard = friend.allowCard,
            allowGroupAdd = friend.allowGroupAdd,
            isShopOwner = friend.isShopOwner,
            birthday = friend.birthday,
            province = friend.province,
            city = friend.city,
            ipRegion = friend.ipRegion,
            regionManual = friend.regionManual,
            auth = friend.auth,
        )
    }

    private suspend fun loadInitialPosts(userID: String) {
        _postsIsLoading.value = true
        // Resets paging and replaces the list, unlike loadMorePosts, which appends.
        postsPage = 1
        try {
            val (records, hasMore) = CircleApi.getUserPosts(userID, page = 1, pageSize = PAGE_SIZE)
            _posts.value = records
            _postsHasMore.value = hasMore
            AppLogger.d { "🟢 [FriendProfile] loadInitialPosts $userID -> ${records.size} 条, hasMore=$hasMore" }
        } catch (e: Exception) {
            AppLogger.d { "🟡 [FriendProfile] 加载用户帖子失败: ${e.message}" }
        } finally {
            _postsIsLoading.value = false
        }
    }

    fun loadMorePosts() {
        // Skips the call while a page is loading or when the last response said there is nothing
        // more.
        if (_postsIsLoading.value || !_postsHasMore.value) return
        val userID = _profile.value.userID
        if (userID.isBlank()) return

        // The loading flag is set before launching, so a second call made before the coroutine
        // starts is also rejected.
        _postsIsLoading.value = true
        screenModelScope.launch {
            try {
                val nextPage = postsPage + 1
                val (records, hasMore) = CircleApi.getUserPosts(userID, page = nextPage, pageSize = PAGE_SIZE)
                _posts.value = _posts.value + records
                _postsHasMore.value = hasMore
                // The page number advances only after success, so a failed load retries the same
                // page next time; for example, after page 1 the next request is page 2.
                postsPage = nextPage
                AppLogger.d { "🟢 [FriendProfile] loadMorePosts page=$nextPage -> +${records.size} 条, hasMore=$hasMore" }
            } catch (e: Exception) {
                AppLogger.d { "🟡 [FriendProfile] 加载更多帖子失败: ${e.message}" }
            } finally {
                _postsIsLoading.value = false
            }
        }
    }

    companion object {
        /**
         * Used for both the first page and later pages.
         */
        private const val PAGE_SIZE = 15
    }
}
