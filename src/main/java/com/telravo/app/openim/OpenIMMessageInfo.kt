/*
 * One message as the app sees it, built from the SDK message by OpenIMMessageManager and read back
 * by OpenIMMessageParser. Text, custom and notification elements are typed; the media and other
 * elements stay as raw JSON.
 */
package com.telravo.app.openim

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class OpenIMMessageInfo(
    val clientMsgID: String = "",
    val serverMsgID: String = "",
    val createTime: Long = 0L,
    val sendTime: Long = 0L,
    /** 1 单聊，2/3 群聊，4 通知 */
    val sessionType: Int = 0,
    val sendID: String = "",
    val recvID: String = "",
    val msgFrom: Int = 0,
    val contentType: Int = 0,
    val senderNickname: String = "",
    val senderFaceUrl: String = "",
    val groupID: String = "",
    val seq: Long = 0L,
    val isRead: Boolean = false,
    val hasReadTime: Long = 0L,
    /** 1 发送中，2 已发送，3 发送失败 */
    val status: Int = 0,
    val exJson: String = "",
    /** 服务端消息的顶层 content（RTC 信令等） */
    val content: String = "",
    val textElem: OpenIMTextElem? = null,
    val customElem: OpenIMCustomElem? = null,
    val notificationElem: OpenIMNotificationElem? = null,
    val pictureElem: JsonElement? = null,
    val soundElem: JsonElement? = null,
    val videoElem: JsonElement? = null,
    val fileElem: JsonElement? = null,
    val atTextElem: JsonElement? = null,
    val faceElem: JsonElement? = null,
    val mergeElem: JsonElement? = null,
    val locationElem: JsonElement? = null
)
