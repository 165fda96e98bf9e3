package com.telravo.app.features.chat

/**
 * 待转发的消息数据（批量转发与合并转发都用）。
 *
 * - [sourceMsgIDs]：选中的原消息 id 列表。
 * - [sourceMsgPreviews]：每条原消息的预览文本，与 [sourceMsgIDs] 一一对应。
 * - [title]：合并转发时的显示标题。
 * - [isMergeForward]：true 表示合并为单条聊天记录；false 表示逐条独立转发。
 */
data class ForwardBatchData(
    val sourceMsgIDs: List<String>,
    val sourceMsgPreviews: List<String>,
    val title: String,
    val isMergeForward: Boolean = false,
)
