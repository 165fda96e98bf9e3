// Stand-in for the vivo push SDK's notification message (com.vivo.push, not served), written from
// the fields the app reads.
package com.vivo.push.model

class UPSNotificationMessage {
    var msgId: Long = 0
    var title: String? = null
    var content: String? = null
    var params: Map<String, String>? = null
    var skipType: Int = 0
    var skipContent: String? = null
    var targetContent: String? = null
}
