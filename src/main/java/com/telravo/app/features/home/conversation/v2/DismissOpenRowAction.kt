/*
 * Closes the open row through the shared ConversationListScreenV2.setOpenRowKey helper instead of
 * assigning openRowKey.value itself.
 */
package com.telravo.app.features.home.conversation.v2

import androidx.compose.runtime.MutableState

/**
 * 关闭当前展开着的行：置 null 收起。
 */
internal class DismissOpenRowAction(
    private val openRowKey: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        ConversationListScreenV2.setOpenRowKey(openRowKey, null)
    }
}
