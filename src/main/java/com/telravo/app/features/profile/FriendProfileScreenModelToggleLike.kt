/*
 * Likes or unlikes a post based on the isLiked value of the post passed in, then updates the
 * matching entry in the post list locally. Errors are swallowed and printed only in debug builds.
 */
package com.telravo.app.features.profile

import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.core.config.AppConfig

internal suspend fun FriendProfileScreenModel.toggleLikeAction(post: CirclePostItem) {
    try {
        if (post.isLiked) {
            CircleApi.unlikePost(post.id)
        } else {
            CircleApi.likePost(post.id)
        }
        val updated = _posts.value.toMutableList()
        val idx = updated.indexOfFirst { it.id == post.id }
        if (idx >= 0) {
            updated[idx] = updated[idx].copy(
                isLiked = !post.isLiked,
                likeCount = if (post.isLiked) (post.likeCount - 1).coerceAtLeast(0) else post.likeCount + 1,
            )
            _posts.value = updated
        }
        // Console logging only in debug builds
        if (AppConfig.App.debug) {
            println("🟢 [FriendProfile] toggleLike postId=${post.id}, liked=${!post.isLiked}")
        }
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("🟡 [FriendProfile] 点赞操作失败: ${e.message}")
        }
    }
}
