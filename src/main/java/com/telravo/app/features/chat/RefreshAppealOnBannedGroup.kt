/*
 * Requests an appeal status refresh only for group chats that are currently marked as banned.
 */
package com.telravo.app.features.chat

import androidx.compose.runtime.State

internal fun refreshAppealOnBannedGroup(
    model: ChatScreenModel,
    isGroupBanned: State<Boolean>,
) {
    if (model.chatType == ChatType.GROUP && isGroupBanned.value) {
        model.refreshAppealStatus()
    }
}
