/*
 * Connection events of the IM SDK. Only success and failure must be handled; the rest default to
 * doing nothing.
 */
package com.telravo.app.openim

interface OpenIMConnectionListener {
    fun onConnectSuccess()
    fun onConnectFailed(code: Long, error: String)
    fun onConnecting() {}
    fun onKickedOffline() {}
    fun onUserTokenExpired() {}
    fun onUserTokenInvalid(error: String) {}
}
