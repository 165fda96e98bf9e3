/*
 * Holds the state of the 'mine' page as StateFlows: the profile, five counters, the first page of
 * my posts and of my AI roles, and a background-upload flag. On construction it seeds the profile
 * from the cached local user and the favorite count from the companion cache, starts collecting
 * AppEventBus events, then calls refresh. Refresh fires independent coroutines, so their results
 * land in whatever order the network returns them. A loader that fails leaves the earlier values
 * in place. Background changes end in submitBg, which patches the local profile and then reloads
 * it from the server.
 */
package com.telravo.app.features.profile.mine

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope
import com.telravo.app.api.AiRoleApi
import com.telravo.app.api.CircleApi
import com.telravo.app.api.FavoriteApi
import com.telravo.app.api.MineApi
import com.telravo.app.api.model.AiRoleCard
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.api.model.LocalUser
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.core.ui.AppToast
import com.telravo.app.features.chat.widgets.picker.PhotoItem
import com.telravo.app.features.mineservice.MineServicesManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 「我的」页状态：用户资料、统计数、我的动态 / 作品、主页背景上传。
 */
class ProfileScreenModel : ScreenModel {

    companion object {
        private const val TAG = "ProfileScreenModel"

        /** 收藏数缓存：跨实例保留，切换账号时先用它占位 */
        var cachedFavoriteCount: Int = 0
    }

    /**
     * Nullable; starting from the cached user lets the header render before getInfo returns.
     */
    internal val _user = MutableStateFlow(MineApi.getCachedLocalUser())
    val user: StateFlow<LocalUser?> = _user.asStateFlow()

    internal val _friendCount = MutableStateFlow(0)
    val friendCount: StateFlow<Int> = _friendCount.asStateFlow()

    private val _followCount = MutableStateFlow(0)
    val followCount: StateFlow<Int> = _followCount.asStateFlow()

    private val _fansCount = MutableStateFlow(0)
    val fansCount: StateFlow<Int> = _fansCount.asStateFlow()

    private val _viewCount = MutableStateFlow(0)
    val viewCount: StateFlow<Int> = _viewCount.asStateFlow()

    /**
     * Seeded from the companion cache, so a new instance shows the last known count, not 0, until
     * loadFavoriteCount finishes.
     */
    internal val _favoriteCount = MutableStateFlow(cachedFavoriteCount)
    val favoriteCount: StateFlow<Int> = _favoriteCount.asStateFlow()

    internal val _myPosts = MutableStateFlow<List<CirclePostItem>>(emptyList())
    val myPosts: StateFlow<List<CirclePostItem>> = _myPosts.asStateFlow()
    /**
     * These Loaded and HasMore flags are module-internal and have no read-only view. Loaded turns
     * true after the first attempt, whether or not it succeeded.
     */
    internal val _myPostsLoaded = MutableStateFlow(false)
    internal val _myPostsHasMore = MutableStateFlow(false)

    internal val _myRoles = MutableStateFlow<List<AiRoleCard>>(emptyList())
    val myRoles: StateFlow<List<AiRoleCard>> = _myRoles.asStateFlow()
    internal val _myRolesLoaded = MutableStateFlow(false)
    internal val _myRolesHasMore = MutableStateFlow(false)

    internal val _bgUploading = MutableStateFlow(false)
    val bgUploading: StateFlow<Boolean> = _bgUploading.asStateFlow()

    init {
        // Fills the counters from the cached user at once, so they do not show 0 while getInfo is
        // in flight.
        _user.value?.let { updateStatsFromUser(it) }
        screenModelScope.launch {
            AppEventBus.events.collect(ProfileScreenModelEventCollector<Any>(this@ProfileScreenModel))
        }
        refresh()
    }

    /** 进入「我的」时整体刷新 */
    fun refresh() {
        // Five separate launches, so one slow or failing call does not hold up the others.
        refreshUserInfo()
        loadFavoriteCount()
        fetchMineServices()
        fetchMyPosts()
        fetchMyRoles()
    }

    fun refreshUserInfo() {
        screenModelScope.launch {
            runCatching { MineApi.getInfo() }
                .onSuccess { user ->
                    _user.value = user
                    // The counters come only from the user object, so every successful getInfo
                    // overwrites all four.
                    updateStatsFromUser(user)
                }
                .onFailure { e -> if (AppConfig.App.debug) println("🟡 [$TAG] getInfo 失败：${e.message}") }
        }
    }

    fun updateStatsFromUser(user: LocalUser) {
        _friendCount.value = user.friendCount
        _followCount.value = user.followCount
        // The user's followerCount feeds the fans counter.
        _fansCount.value = user.followerCount
        _viewCount.value = user.viewCount
    }

    fun loadFavoriteCount() {
        screenModelScope.launch {
            // The count is the size of the whole returned list, and showError = false keeps this
            // background load quiet. On failure, both the cache and the flow keep their old value.
            runCatching { FavoriteApi.getList(showError = false).size }
                .onSuccess { count ->
                    cachedFavoriteCount = count
                    _favoriteCount.value = count
                }
        }
    }

    fun fetchMineServices() {
        // Errors are swallowed, so MineServicesManager's flows keep whatever they held.
        screenModelScope.launch { runCatching { MineServicesManager.refresh() } }
    }

    fun fetchMyPosts() {
        screenModelScope.launch {
            // Only page 1 is fetched, and it replaces the list rather than appending to it.
            runCatching { CircleApi.getMyPosts(1) }
                .onSuccess { (list, hasMore) ->
                    _myPosts.value = list
                    _myPostsHasMore.value = hasMore
                }
            // Set after success and failure alike, so a failed load still ends the loading state,
            // showing the old list.
            _myPostsLoaded.value = true
        }
    }

    fun refreshMyPosts() = fetchMyPosts()

    fun fetchMyRoles() {
        screenModelScope.launch {
            runCatching { AiRoleApi.getMine(1) }
                .onSuccess { (list, hasMore) ->
                    _myRoles.value = list
                    _myRolesHasMore.value = hasMore
                }
            _myRolesLoaded.value = true
        }
    }

    /** 提交主页背景到后端，成功后刷新资料；contentType 为空表示恢复默认背景 */
    suspend fun submitBg(contentType: String, contentUrl: String, posterUrl: String?) {
        // editProfileBg returns a Result, and a null poster is sent as an empty string.
        MineApi.editProfileBg(contentType, contentUrl, posterUrl ?: "")
            .onSuccess {
                // Patching the local copy first makes the header change at once; refreshUserInfo
                // then replaces it with the server's version.
                _user.value = _user.value?.copy(bgType = contentType, bgUrl = contentUrl, bgPoster = posterUrl ?: "")
                AppToast.show(if (contentType.isEmpty()) "已恢复默认背景" else "背景已更新")
                refreshUserInfo()
            }
            .onFailure { AppToast.show("背景设置失败") }
    }

    fun setBgFromImage(photoId: String) {
        // Raised before the launch, so the UI shows the uploading state in the same frame as the
        // tap.
        _bgUploading.value = true
        screenModelScope.launch { setBgFromImageUpload(photoId) }
    }

    fun setBgFromCroppedJpeg(bytes: ByteArray) {
        _bgUploading.value = true
        screenModelScope.launch { setBgFromCroppedJpegUpload(bytes) }
    }

    fun setBgFromVideo(item: PhotoItem, startMs: Long) {
        _bgUploading.value = true
        screenModelScope.launch { SetBgFromVideoBlock(item, startMs, this@ProfileScreenModel)() }
    }

    fun restoreDefaultBg() {
        // With three empty strings, submitBg takes its restore branch and shows the
        // default-background toast.
        screenModelScope.launch { submitBg("", "", "") }
    }
}
