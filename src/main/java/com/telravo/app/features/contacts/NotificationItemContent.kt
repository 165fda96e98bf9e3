/*
 * Renders the notification-account row at the given index. A tap looks up a conversation for that
 * account in the given coroutine scope, and if an id comes back it pushes the chat screen.
 */
package com.telravo.app.features.contacts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.NotificationAccountInfo
import com.telravo.app.core.config.AppConfig
import com.telravo.app.features.chat.ChatScreen

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun NotificationItemContent(
    itemScope: LazyItemScope,
    index: Int,
    items: List<NotificationAccountInfo>,
    scope: CoroutineScope,
    navigator: Navigator,
    accounts: MutableState<List<NotificationAccountInfo>>,
) {
    val item = items[index]
    // The divider flag is false only for the item that matches the last entry in accounts, so
    // accounts must be non-empty.
    NotificationAccountRow(
        item,
        accounts.value.last().userID != item.userID,
        {
            scope.launch {
                val conversationId = suspendGetOneConversation(item.userID)
                // An empty id means the lookup failed, so nothing is pushed and the failure is
                // only printed in debug builds.
                if (conversationId.isNotEmpty()) {
                    // A nickname of only spaces counts as blank, so the userID becomes the chat
                    // title.
                    val titleName = if (item.nickname.isNotBlank()) item.nickname else item.userID
                    navigator.push(
                        ChatScreen(
                            conversationID = conversationId,
                            userID = item.userID,
                            showName = titleName,
                            faceURL = item.faceURL,
                            conversationType = 1,
                        ),
                    )
                } else if (AppConfig.App.debug) {
                    println("🟡 [NotificationAccounts] 获取会话失败 userID=${item.userID}")
                }
            }
        },
    )
}
