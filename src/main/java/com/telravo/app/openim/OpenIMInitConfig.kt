/*
 * What the SDK is started with: the IM server's API and WebSocket addresses, the name of the private
 * directory for its data and logs, and the platform code.
 */
package com.telravo.app.openim

data class OpenIMInitConfig(
    val apiUrl: String,
    val wsUrl: String,
    val storageDir: String,
    val platformId: Int
)
