package com.telravo.app.features.chat

/**
 * As a data class, equality covers all four fields and compares list contents.
 */
private data class AtSendInfo(
    val text: String,
    val atUserIDs: List<String>,
    val atNicknames: List<String>,
    val contentType: Int
)
