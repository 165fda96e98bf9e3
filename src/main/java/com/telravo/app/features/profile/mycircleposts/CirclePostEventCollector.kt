/*
 * Routes app-wide events to the circle-posts screen model: a share bumps that post's share count,
 * a publish reloads the first page, and a failed publish shows a toast; other events are ignored.
 */
package com.telravo.app.features.profile.mycircleposts

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.ui.AppToast
import kotlinx.coroutines.flow.FlowCollector

internal class CirclePostEventCollector(
    private val model: MyCirclePostsScreenModel,
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        when (value) {
            is AppEvent.CirclePostShared -> model.bumpShareCount(value.postId)
            AppEvent.CirclePostPublished -> model.loadFirstPage()
            is AppEvent.CirclePostPublishFailed -> AppToast.show("发布失败：${value.message}")
            else -> Unit
        }
    }
}
