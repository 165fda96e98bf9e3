/*
 * Flow wrapper whose collect runs the upstream through a ProfileUpdatedFilter, so downstream
 * collectors receive only ProfileUpdated events.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class ProfileUpdatedFlow(
    private val upstream: Flow<AppEvent>,
) : Flow<AppEvent> {
    override suspend fun collect(collector: FlowCollector<AppEvent>) {
        upstream.collect(ProfileUpdatedFilter(collector))
    }
}
