/*
 * Forwards each app bus event to the screen model, suspending until the flow ends.
 */
package com.telravo.app.features.profile.mycircleposts

import com.telravo.app.core.event.AppEventBus

internal suspend fun collectCirclePostEvents(
    model: MyCirclePostsScreenModel,
) {
    AppEventBus.events.collect(CirclePostEventCollector(model))
}
