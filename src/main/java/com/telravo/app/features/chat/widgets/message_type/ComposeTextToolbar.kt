/*
 * Replaces the platform text-selection menu with chat-owned state. Compose selection calls
 * showMenu and hide on this TextToolbar, and both only update the shared
 * TextSelectionToolbarState, which also supplies status.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.TextToolbar
import androidx.compose.ui.platform.TextToolbarStatus

/**
 * 把 SelectionContainer 的系统选择菜单换成聊天自带的工具栏：选区出现时把「复制 / 全选」交给
 * [TextSelectionToolbarState]，由消息气泡自己绘制菜单。
 */
internal class ComposeTextToolbar(private val state: TextSelectionToolbarState) : TextToolbar {
    override val status: TextToolbarStatus
        get() = if (state.visible) TextToolbarStatus.Shown else TextToolbarStatus.Hidden

    override fun showMenu(
        rect: Rect,
        onCopyRequested: (() -> Unit)?,
        onPasteRequested: (() -> Unit)?,
        onCutRequested: (() -> Unit)?,
        onSelectAllRequested: (() -> Unit)?,
    ) {
        // Only copy and select-all are passed on; paste, cut and the selection rect are dropped.
        // Each nullable callback is wrapped, so the state always gets a callable lambda that does
        // nothing when Compose passed null.
        state.show(onCopy = { onCopyRequested?.invoke() }, onSelectAll = { onSelectAllRequested?.invoke() })
    }

    override fun hide() {
        state.hide()
    }
}
