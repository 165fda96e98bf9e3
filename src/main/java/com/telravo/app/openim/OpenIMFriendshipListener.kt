/*
 * Friend, friend application and blacklist changes.
 */
package com.telravo.app.openim

/**
 * Receives friendship events that OpenIMFriendshipManager.setFriendListener has already converted
 * to app types; that method drops any event whose SDK object is null instead of calling these. All
 * nine methods are abstract, so each implementation must handle them all.
 */
interface OpenIMFriendshipListener {
    fun onFriendAdded(friendInfo: OpenIMFriendInfo)
    fun onFriendDeleted(friendInfo: OpenIMFriendInfo)
    fun onFriendInfoChanged(friendInfo: OpenIMFriendInfo)
    fun onFriendApplicationAdded(applicationInfo: OpenIMFriendApplicationInfo)
    fun onFriendApplicationDeleted(applicationInfo: OpenIMFriendApplicationInfo)
    fun onFriendApplicationAccepted(applicationInfo: OpenIMFriendApplicationInfo)
    fun onFriendApplicationRejected(applicationInfo: OpenIMFriendApplicationInfo)
    fun onBlackAdded(blackInfo: OpenIMBlackInfo)
    fun onBlackDeleted(blackInfo: OpenIMBlackInfo)
}
