/*
 * Click handler for an IM conversation row: it logs the tap in debug builds, marks the
 * conversation read, and then pushes a ChatScreen built from the row's fields. The push uses the
 * Voyager navigator given to the constructor, not AppNavigator.
 */
package com.telravo.app.features.home.conversation.v2

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.chat.ChatScreen
import com.telravo.app.features.home.conversation.ConversationItemUI
import com.telravo.app.features.home.conversation.ConversationListScreenModel

internal class OpenConversationAction(
    private val screenModel: ConversationListScreenModel,
    private val conversation: ConversationItemUI,
    private val navigator: Navigator,
    private val rowDraft: String?,
) : () -> Unit {
    override fun invoke() {
        // The log runs only when AppConfig.App.debug is set.
        if (AppConfig.App.debug) {
            println(
                "🟢 [ConvListV2] " +
                    "[click] conversationID=${conversation.conversationID} type=${conversation.conversationType} showName=${conversation.showName}"
            )
        }
        // 进入会话前先标已读。
        screenModel.markAsRead(conversation.conversationID)
        // rowDraft becomes the chat's draftText, and a null draft is turned into an empty string,
        // so ChatScreen always gets a non-null value.
        navigator.push(
            ChatScreen(
                conversationID = conversation.conversationID,
                userID = conversation.userID,
                groupID = conversation.groupID,
                showName = conversation.showName,
                faceURL = conversation.faceURL,
                conversationType = conversation.conversationType,
                draftText = rowDraft.orEmpty(),
            )
        )
    }
}
