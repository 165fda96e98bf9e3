package com.telravo.app.features.chat.productshare

/**
 * 产品分享发送目标。
 *
 * @property key 选中集合用的 key：会话用 `conv_<conversationID>`
 * @property showName 展示名
 * @property faceURL 头像 URL
 * @property subtitle 副标题：会话取「最后一条消息摘要」
 * @property trailing 尾部：会话取「会话时间」
 * @property isGroup true 为群会话 / 群
 * @property userID 单聊对方 userID
 * @property groupID 群 groupID
 */
data class ShareTarget(
    val key: String,
    val showName: String,
    val faceURL: String,
    val subtitle: String,
    val trailing: String = "",
    val isGroup: Boolean,
    val userID: String = "",
    val groupID: String = "",
)
