/*
 * Callbacks for changes to the user's own profile and to user status.
 */
package com.telravo.app.openim

interface OpenIMUserListener {
    fun onSelfInfoUpdated(userInfo: OpenIMUserInfo)
    fun onUserStatusChanged(statusInfo: OpenIMUserStatusInfo)
}
