/*
 * Deletes a post on the server, removes it from the model's list and reports true; any exception
 * shows an error toast and reports false.
 */
package com.telravo.app.features.profile

import com.telravo.app.api.CircleApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.ui.AppToast

internal suspend fun deletePost(postId: String, model: FriendProfileScreenModel, onResult: (Boolean) -> Unit) {
    try {
        CircleApi.deletePost(postId)
        // Removes every entry with that id and keeps the rest in order.
        model._posts.value = model._posts.value.filter { it.id != postId }
        AppToast.show("动态已删除")
        onResult(true)
    } catch (e: Exception) {
        if (AppConfig.App.debug) {
            println("🟡 [FriendProfile] " + "删除帖子失败: ${e.message}")
        }
        AppToast.show("删除失败，请重试")
        onResult(false)
    }
}
