package com.telravo.app.core.service

import com.telravo.app.api.GroupApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun silentRefreshGroup(groupId: String) {
        runCatching {
            // A failed fetch is logged and ends the refresh; cancellation is rethrown.
            GroupApi.getInfo(groupId, true)
        }.onFailure { e ->
            if (e is CancellationException) throw e
            if (AppConfig.App.debug) println("🟡 [OpenIMService] silentRefreshGroup 失败 groupId=$groupId msg=${e.message}")
            return
        }
        if (AppConfig.App.debug) println("🟢 [OpenIMService] silentRefreshGroup 已完成 groupId=$groupId，广播 GroupSettingsSynced")
        // This is posted only after a successful fetch, so receivers can assume the settings were
        // updated.
        AppEventBus.post(AppEvent.GroupSettingsSynced(groupId))
    }
