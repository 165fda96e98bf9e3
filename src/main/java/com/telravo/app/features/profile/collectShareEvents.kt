/*
 * Suspends while passing each event from AppEventBus.events to a ShareEventCollector bound to the
 * given posts model.
 */
package com.telravo.app.features.profile

import com.telravo.app.core.event.AppEventBus
import com.telravo.app.features.profile.userposts.UserPostsScreenModel

/**
 * 订阅 CirclePostShared 事件以更新分享数
 */
internal suspend fun collectShareEvents(postsModel: UserPostsScreenModel) {
    AppEventBus.events.collect(ShareEventCollector(postsModel))
}
