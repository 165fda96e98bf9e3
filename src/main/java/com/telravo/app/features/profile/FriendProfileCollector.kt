/*
 * Reloads the friend profile in response to app events. A refresh for this peer triggers
 * loadUserDetail, and so does a profile update when the cached local user is the peer, unless a
 * load is already running. When skipSelfBroadcastEvent is set, the first matching refresh is
 * ignored and the flag is cleared.
 */
package com.telravo.app.features.profile

import com.telravo.app.api.MineApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import kotlinx.coroutines.flow.FlowCollector

internal class FriendProfileCollector(
    private val model: FriendProfileScreenModel,
) : FlowCollector<AppEvent> {
    override suspend fun emit(value: AppEvent) {
        when (value) {
            is AppEvent.FriendProfileRefreshed -> {
                if (value.userId == model.peerUserID) {
                    // The refresh broadcast caused by this screen's own load is skipped once
                    if (model.skipSelfBroadcastEvent) {
                        model.skipSelfBroadcastEvent = false
                        if (AppConfig.App.debug) {
                            println("🔵 [FriendProfile] 跳过自身 getInfo 触发的 FriendProfileRefreshed 广播")
                        }
                        return
                    }
                    // Avoids starting a second load while one is in flight.
                    if (!model.isLoadingDetail) {
                        model.loadUserDetail(model.peerUserID)
                    }
                }
            }
            is AppEvent.ProfileUpdated -> {
                // Only reacts when the profile being viewed is the local user's own.
                val local = MineApi.getCachedLocalUser()
                if (local?.userId == model.peerUserID) {
                    if (!model.isLoadingDetail) {
                        model.loadUserDetail(model.peerUserID)
                    }
                }
            }
            else -> {}
        }
    }
}
