/*
 * Callback that casts entry to ListEntry.Fixed and hands the whole entry to
 * ConversationListScreenV2.openOfficialService.
 */
package com.telravo.app.features.home.conversation.v2

/**
 * Fixed：点击行打开对应的官方服务入口。
 */
internal class OpenOfficialServiceAction(
    private val entry: ListEntry,
) : () -> Unit {
    override fun invoke() {
        ConversationListScreenV2.openOfficialService(entry as ListEntry.Fixed)
    }
}
