/*
 * Parses a packet's raw string into conversations with
 * OpenIMConversationParser.parseConversationList, without checking the success flag.
 */
package com.telravo.app.features.home.conversation

import com.telravo.app.openim.OpenIMConversationInfo
import com.telravo.app.openim.OpenIMConversationParser

private fun parseAllConversations(data: ConversationListScreenModel.ConversationPacket): List<OpenIMConversationInfo> {
    return OpenIMConversationParser.parseConversationList(data.raw)
}
