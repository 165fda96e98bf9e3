/*
 * Terminal collector that hands every event it receives straight to the supplied action, with no
 * filtering.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileUpdatedActionCollector(
    private val action: (AppEvent) -> Unit,
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        action(value)
    }
}
