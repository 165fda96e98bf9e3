/*
 * Filters app events down to CirclePostShared and bumps the share count of that post's id in the
 * posts model; any other event is ignored.
 */
package com.telravo.app.features.profile

import com.telravo.app.core.event.AppEvent
import com.telravo.app.features.profile.userposts.UserPostsScreenModel

import kotlinx.coroutines.flow.FlowCollector

/**
 * 收到 CirclePostShared 事件时更新对应帖子的分享数
 */
internal class ShareEventCollector(
    private val postsModel: UserPostsScreenModel,
) : FlowCollector<AppEvent> {
    override suspend fun emit(event: AppEvent) {
        if (event is AppEvent.CirclePostShared) {
            postsModel.bumpShareCount(event.postId)
        }
    }
}
