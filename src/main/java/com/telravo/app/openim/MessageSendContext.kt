package com.telravo.app.openim

/**
 * 发送消息时的上下文，由各发送点传入
 */
data class MessageSendContext(
    val scene: MessageSendScene,
    val clientMsgID: String,
    val recvID: String,
    val groupID: String,
    val textPreview: String? = null,
    val imagePath: String? = null
)
