/*
 * Relays each friend, friend-application and blacklist callback from the SDK to AppEventBus as a
 * matching AppEvent that wraps the received info object. No state is read or written, nothing is
 * logged and there is no _booted check. Each callback therefore becomes exactly one post, in the
 * order the SDK delivers them.
 */
package com.telravo.app.core.service

import com.telravo.app.core.event.AppEvent
import com.telravo.app.core.event.AppEventBus
import com.telravo.app.openim.OpenIMBlackInfo
import com.telravo.app.openim.OpenIMFriendApplicationInfo
import com.telravo.app.openim.OpenIMFriendInfo
import com.telravo.app.openim.OpenIMFriendshipListener

internal class FriendshipListener : OpenIMFriendshipListener {
    override fun onFriendAdded(friendInfo: OpenIMFriendInfo) {
        AppEventBus.post(AppEvent.FriendAdded(friendInfo))
    }
    override fun onFriendDeleted(friendInfo: OpenIMFriendInfo) {
        AppEventBus.post(AppEvent.FriendDeleted(friendInfo))
    }
    override fun onFriendInfoChanged(friendInfo: OpenIMFriendInfo) {
        AppEventBus.post(AppEvent.FriendInfoChanged(friendInfo))
    }
    /**
     * Added, deleted, accepted and rejected applications each get their own event type, so
     * subscribers tell them apart by event class, not by fields of the info object.
     */
    override fun onFriendApplicationAdded(applicationInfo: OpenIMFriendApplicationInfo) {
        AppEventBus.post(AppEvent.FriendApplicationAdded(applicationInfo))
    }
    override fun onFriendApplicationDeleted(applicationInfo: OpenIMFriendApplicationInfo) {
        AppEventBus.post(AppEvent.FriendApplicationDeleted(applicationInfo))
    }
    override fun onFriendApplicationAccepted(applicationInfo: OpenIMFriendApplicationInfo) {
        AppEventBus.post(AppEvent.FriendApplicationAccepted(applicationInfo))
    }
    override fun onFriendApplicationRejected(applicationInfo: OpenIMFriendApplicationInfo) {
        AppEventBus.post(AppEvent.FriendApplicationRejected(applicationInfo))
    }
    override fun onBlackAdded(blackInfo: OpenIMBlackInfo) {
        AppEventBus.post(AppEvent.BlackAdded(blackInfo))
    }
    override fun onBlackDeleted(blackInfo: OpenIMBlackInfo) {
        AppEventBus.post(AppEvent.BlackDeleted(blackInfo))
    }
}
