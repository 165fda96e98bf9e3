/*
 * Composable that renders a group-buy deal share item from its payload, with a click action bound
 * to this message.
 */
package com.telravo.app.features.chat.widgets

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.telravo.app.features.chat.MessageItemUI
import com.telravo.app.features.groupbuy.share.GroupBuyDealShareMessageItem
import com.telravo.app.features.groupbuy.share.GroupBuySharePayload

internal class GroupBuyDealShareMessage(
    private val payload: GroupBuySharePayload,
    private val onGroupBuyDealShareClick: ((MessageItemUI) -> Unit)?,
    private val msg: MessageItemUI
) : @Composable () -> Unit {
    @Composable override fun invoke() {
        // Keyed on both the callback and the message, so recomposition reuses the same action
        // instance and builds a new one only when either key changes.
        val onClick = remember(onGroupBuyDealShareClick, msg) {
            GroupBuyDealShareAction(onGroupBuyDealShareClick, msg)
        }
        GroupBuyDealShareMessageItem(payload, onClick)
    }
}
