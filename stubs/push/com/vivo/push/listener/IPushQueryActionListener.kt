// Stand-in for the vivo push SDK's query listener (com.vivo.push, not served), written from
// VivoPushService's override.
package com.vivo.push.listener

interface IPushQueryActionListener {
    fun onSuccess(regId: String)
    fun onFail(code: Int)
}
