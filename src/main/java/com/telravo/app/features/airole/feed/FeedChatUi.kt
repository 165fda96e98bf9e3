/*
 * Holds the chat state: loaded messages, the unsent draft, a sending flag and an error text.
 */
package com.telravo.app.features.airole.feed

import com.telravo.app.api.model.AiRoleChatMessage

data class FeedChatUi(
    val messages: List<AiRoleChatMessage> = emptyList(),
    val draft: String = "",
    val sending: Boolean = false,
    val error: String = "",
)
