/*
 * Applies app-wide events to ProfileScreenModel by writing its backing state flows directly and
 * calling its reload methods. Profile updates and account switches reload the cached local user
 * and its stats. Sync completion refreshes the stats and the favorite count. Friend events adjust
 * the friend counter in place. Favorite, post and role events trigger the matching fetch. An
 * account switch also clears post and role paging state before refetching.
 */
package com.telravo.app.features.profile.mine

import com.telravo.app.api.MineApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileScreenModelEventCollector<T>(
    private val model: ProfileScreenModel,
) : FlowCollector<AppEvent> {
    /**
     * Events that match no branch are ignored, and each branch runs to completion before the next
     * event is collected.
     */
    suspend override fun emit(event: AppEvent) {
        if (event is AppEvent.ProfileUpdated) {
            val cachedUser = MineApi.getCachedLocalUser()
            // A null cached user leaves the current user and stats untouched.
            if (cachedUser != null) {
                model._user.value = cachedUser
                model.updateStatsFromUser(cachedUser)
            }
        } else if (event is AppEvent.SyncFinish) {
            if (AppConfig.App.debug) {
                println(
                    "\uD83D\uDFE2 [ProfileScreenModel] SyncFinish：从缓存刷新统计数据 & 收藏数"
                )
            }
            // Unlike ProfileUpdated, this branch refreshes only the stats and does not reassign
            // _user.
            val cachedUser = MineApi.getCachedLocalUser()
            if (cachedUser != null) {
                model.updateStatsFromUser(cachedUser)
            }
            model.loadFavoriteCount()
        } else if (event is AppEvent.FriendAdded) {
            val friendCount = model._friendCount
            // The count is adjusted locally rather than refetched, so 3 becomes 4.
            friendCount.value = friendCount.value + 1
        } else if (event is AppEvent.FriendDeleted) {
            val friendCount = model._friendCount
            // Clamping means a delete that arrives at 0 leaves 0 rather than -1.
            friendCount.value = (friendCount.value - 1).coerceAtLeast(0)
        } else if (event is AppEvent.FavoriteChanged) {
            model.loadFavoriteCount()
        } else if (event is AppEvent.CirclePostPublished) {
            model.fetchMyPosts()
        } else if (event is AppEvent.AiRoleChanged) {
            model.fetchMyRoles()
        } else if (event is AppEvent.AccountChanged) {
            if (AppConfig.App.debug) {
                println(
                    "\uD83D\uDFE2 [ProfileScreenModel] AccountChanged\uff1a\u91CD\u7F6E\u5E76\u91CD\u62C9\u300C\u6211\u7684\u300D\u9875\u6570\u636E"
                )
            }
            val cachedUser = MineApi.getCachedLocalUser()
            if (cachedUser != null) {
                model._user.value = cachedUser
                model.updateStatsFromUser(cachedUser)
            }
            // The favorite count falls back to the companion's cached value. The lists and their
            // loaded and hasMore flags are reset before each fetch, so the screen shows no data
            // from the previous account while reloading.
            model._favoriteCount.value = ProfileScreenModel.cachedFavoriteCount
            model._myPosts.value = emptyList()
            model._myPostsLoaded.value = false
            model._myPostsHasMore.value = false
            model.fetchMyPosts()
            model._myRoles.value = emptyList()
            model._myRolesLoaded.value = false
            model._myRolesHasMore.value = false
            model.fetchMyRoles()
        }
    }
}
