/*
 * Forwards the SDK's conversation, unread-count and server-sync callbacks to AppEventBus and keeps
 * OpenIMService._hasSyncFinished in step with the sync phase. Only onSyncServerFinish sets the
 * flag to true. Sync start and failure reset it, as do the connect, kick and login paths, so the
 * flag reads true only after a completed sync. Unlike the connection callbacks, none of these
 * checks _booted before posting.
 */
package com.telravo.app.core.service

import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.openim.OpenIMConversationInfo
import com.telravo.app.openim.OpenIMConversationListener

internal class ConversationListener : OpenIMConversationListener {
    /**
     * The SDK list goes into the event as received, with no filtering or merging, and an empty
     * list is still posted.
     */
    override fun onConversationChanged(list: List<OpenIMConversationInfo>) {
        if (AppConfig.App.debug) println("🟢 [OpenIMService] 🔵 onConversationChanged 到达 Kotlin，size=${list.size}")
        AppEventBus.post(AppEvent.ConversationChanged(list))
    }
    override fun onNewConversation(list: List<OpenIMConversationInfo>) {
        if (AppConfig.App.debug) println("🟢 [OpenIMService] 🔵 onNewConversation 到达 Kotlin，size=${list.size}")
        AppEventBus.post(AppEvent.NewConversation(list))
    }
    /**
     * The count is the SDK's total and is posted as is, zero included.
     */
    override fun onTotalUnreadMessageCountChanged(count: Int) {
        if (AppConfig.App.debug) println("🟢 [OpenIMService] onTotalUnreadMessageCountChanged count=$count loginStatus=${OpenIMService.loginStatus()} hasSyncFinished=${OpenIMService.hasSyncFinished}")
        AppEventBus.post(AppEvent.TotalUnreadChanged(count))
    }
    override fun onSyncServerStart() {
        // The flag is reset before the post, so it is already false when SyncStart is sent.
        OpenIMService._hasSyncFinished = false
        if (AppConfig.App.debug) println("🟢 [OpenIMService] onSyncServerStart loginStatus=${OpenIMService.loginStatus()} hasSyncFinished=${OpenIMService.hasSyncFinished}")
        AppEventBus.post(AppEvent.SyncStart)
    }
    override fun onSyncServerFinish() {
        // The flag is set before SyncFinish is posted, so the log line and any reader after the
        // post see true.
        OpenIMService._hasSyncFinished = true
        if (AppConfig.App.debug) println("🟢 [OpenIMService] onSyncServerFinish loginStatus=${OpenIMService.loginStatus()} hasSyncFinished=${OpenIMService.hasSyncFinished}")
        AppEventBus.post(AppEvent.SyncFinish)
    }
    override fun onSyncServerFailed() {
        // A failed sync leaves the flag false, the same as a started one; SyncFailed carries no
        // code or reason.
        OpenIMService._hasSyncFinished = false
        if (AppConfig.App.debug) println("🟡 [OpenIMService] onSyncServerFailed loginStatus=${OpenIMService.loginStatus()} hasSyncFinished=${OpenIMService.hasSyncFinished}")
        AppEventBus.post(AppEvent.SyncFailed)
    }
}
