/*
 * Tracks which circle posts the user has favorited and toggles them through FavoriteApi, using an
 * id list and a postId-to-entry-id map that the caller owns and passes in. refresh rebuilds both
 * collections from the server list. toggle deletes or creates one entry, updates the collections
 * on success, reports a plus or minus one count change and shows a toast. A per-post processing
 * flag ignores repeat taps while a request is in flight.
 */
package com.telravo.app.features.profile.widgets

import com.telravo.app.api.FavoriteApi
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.api.model.FavoriteCreateRequest
import com.telravo.app.api.model.circleFavoriteVideoDesc
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 动态收藏状态管理
 *
 * 单卡片收藏语义：每个 [CirclePostItem] 视为一条收藏记录（type="circle"，url=postId）。
 */
class CircleFavoriteState(
    private val scope: CoroutineScope,
    /** 已收藏的 postId 列表（来源于后端收藏表） */
    private val favoriteIds: MutableList<String>,
    /** postId → 收藏条目 id，用于取消收藏时定位记录 */
    private val favoriteItemIds: MutableMap<String, Long>,
    /** 正在处理中标记，避免重复点击 */
    private val processing: MutableMap<String, Boolean>,
    /** 收藏/取消后本地调整 stats 的回调 */
    private val onCountChanged: (postId: String, delta: Int) -> Unit = { _, _ -> },
) {

    /** postId 是否已被收藏 */
    fun isFavorited(postId: String): Boolean = favoriteIds.contains(postId)

    /** 拉取收藏列表初始化状态 */
    fun refresh() {
        // Runs asynchronously, so isFavorited keeps the old answer until the fetch returns; if the
        // fetch throws, the collections are left as they were.
        scope.launch {
            try {
                val list = FavoriteApi.getList(TYPE_CIRCLE, false)
                // Clearing happens only after the fetch succeeds, then both collections are
                // rebuilt with the same keys.
                favoriteIds.clear()
                favoriteItemIds.clear()
                list.forEach { item ->
                    val id = item.url.trim()
                    // url carries the postId, so entries with a blank url are skipped; for a
                    // duplicate url, the later entry id wins in the map.
                    if (id.isNotEmpty()) {
                        favoriteIds.add(id)
                        favoriteItemIds[id] = item.id
                    }
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [CircleFavoriteState] 拉取收藏列表失败: ${e.message}")
            }
        }
    }

    /** 切换收藏状态 */
    fun toggle(post: CirclePostItem) {
        val postId = post.id
        // The flag is set before launching, so a second tap on the same post is dropped until
        // finally clears it; other posts are unaffected.
        if (processing[postId] == true) return
        processing[postId] = true
        scope.launch {
            try {
                if (isFavorited(postId)) {
                    val favoriteItemId = favoriteItemIds[postId]
                    // This happens right after a create and before refresh has filled the map; a
                    // fetch is started instead, and the user must tap again.
                    if (favoriteItemId == null) {
                        refresh() // 状态漂移，重新拉一次
                        // Returning inside try still runs finally, so the processing flag is
                        // cleared on every exit path.
                        return@launch
                    }
                    val resp = FavoriteApi.delete(favoriteItemId, false)
                    if (!resp.isSuccess) {
                        AppToast.show(resp.msg.ifBlank { "取消收藏失败" })
                        return@launch
                    }
                    favoriteIds.remove(postId)
                    favoriteItemIds.remove(postId)
                    onCountChanged(postId, -1)
                    AppToast.show("已取消收藏")
                } else {
                    // The first match wins: images [a, b] give [a, b]; with no images and
                    // posterUrl p, the result is [p]; otherwise the list is empty.
                    val poster = when {
                        post.images.isNotEmpty() -> post.images
                        post.posterUrl.isNotBlank() -> listOf(post.posterUrl)
                        else -> emptyList()
                    }
                    val videoUrl = post.videoUrl.ifBlank { post.videos.firstOrNull().orEmpty() }
                    val body = FavoriteCreateRequest(
                        type = TYPE_CIRCLE,
                        title = post.content,
                        poster = poster,
                        url = postId,
                        userName = post.user.nickname.ifBlank { "动态" },
                        videoUrl = if (videoUrl.isNotBlank()) circleFavoriteVideoDesc(videoUrl) else "",
                    )
                    val resp = FavoriteApi.create(body, false)
                    if (!resp.isSuccess) {
                        AppToast.show(resp.msg.ifBlank { "收藏失败" })
                        return@launch
                    }
                    // Only the id list is updated, because the create response is not read for an
                    // entry id; the refresh below fetches that id for a later delete.
                    favoriteIds.add(postId)
                    onCountChanged(postId, 1)
                    AppToast.show("已收藏")
                    refresh()
                }
            } catch (e: Exception) {
                if (AppConfig.App.debug) println("🟡 [CircleFavoriteState] 收藏操作失败: ${e.message}")
                AppToast.show("操作失败")
            } finally {
                processing[postId] = false
            }
        }
    }

    private companion object {
        /**
         * The same value filters the fetched list and types created entries, so both sides stay
         * within one favorite category.
         */
        const val TYPE_CIRCLE = "circle"
        const val TAG = "CircleFavoriteState"
    }
}
