/*
 * Message events as JSON strings: a single message is OpenIMMessageInfo JSON, lists are JSON arrays.
 */
package com.telravo.app.openim

interface OpenIMMessageListener {
    fun onRecvNewMessage(msg: String)
    fun onRecvC2CReadReceipt(list: String)
    fun onRecvGroupMessageReadReceipt(list: String)
    fun onRecvMessageRevokedV2(info: String)
    fun onRecvMessageExtensionsChanged(msgID: String, list: String)
    fun onRecvMessageExtensionsDeleted(msgID: String, list: String)
    fun onRecvMessageExtensionsAdded(msgID: String, list: String)
    fun onMsgDeleted(msg: String)
    fun onRecvOfflineNewMessages(list: String)
}
