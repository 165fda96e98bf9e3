package com.telravo.app.features.chat

/**
 * 合并转发记录条目。
 */
data class MergeRecordItem(
    val senderNickname: String,
    val senderFaceUrl: String,
    val contentType: Int,
    val text: String,
    val imageUrl: String = "",
    val videoUrl: String = "",
    val videoSnapshotUrl: String = "",
)
