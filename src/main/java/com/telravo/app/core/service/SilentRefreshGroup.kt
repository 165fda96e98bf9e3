package com.telravo.app.core.service

import com.telravo.app.api.GroupApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus

internal suspend fun silentRefreshGroup(groupId: String) {
        runCatching {
            // A failed fetch is only logged, never rethrown, so execution continues.
            GroupApi.getInfo(groupId, true)
        }.onFailure { e ->
            if (AppConfig.App.debug) println("🟡 [OpenIMService] silentRefreshGroup 失败 groupId=$groupId msg=${e.message}")
        }
        if (AppConfig.App.debug) println("🟢 [OpenIMService] silentRefreshGroup 已完成 groupId=$groupId，广播 GroupSettingsSynced")
        // This is posted even after a failed fetch, so receivers cannot assume the settings were
        // updated.
        AppEventBus.post(AppEvent.GroupSettingsSynced(groupId))
    }
