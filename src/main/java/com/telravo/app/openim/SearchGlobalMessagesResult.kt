/*
 * Result of a message search over all conversations: one item a conversation with its matches, and
 * the total match count. remark is the friend remark the search screen fills in afterwards.
 */
package com.telravo.app.openim

import kotlinx.serialization.Serializable

@Serializable
data class SearchResultItemData(
    val conversationID: String = "",
    val showName: String = "",
    val faceURL: String = "",
    val conversationType: Int = 1,
    val messageCount: Int = 0,
    val messages: List<OpenIMMessageInfo> = emptyList(),
    val remark: String = ""
)

@Serializable
data class SearchGlobalMessagesResult(
    val totalCount: Int = 0,
    val items: List<SearchResultItemData> = emptyList()
)
