/*
 * Collapses the open row by passing null to ConversationListScreenV2.setOpenRowKey, the same call
 * DismissOpenRowAction makes.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.MutableState

/**
 * 复位当前展开行：置 null 收起。
 */
internal class ResetOpenRowAction(
    private val openRowKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        ConversationListScreenV2.setOpenRowKey(openRowKey, null)
    }
}
