/*
 * Builds the item list for the text selection toolbar, adding a select-all entry when allowed. It
 * also declares a composition local that can carry TextSelectionActions and is null when no
 * provider sets it.
 */
package com.telravo.app.features.chat.widgets.message_type

import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

import com.telravo.app.features.chat.widgets.MessageMenuItem

import io.github.rabehx.iconsax.Iconsax
import io.github.rabehx.iconsax.outline.textalignJustifycenter

val LocalTextSelectionActions = staticCompositionLocalOf<TextSelectionActions?> { null }

/**
 * 构建选择工具栏 actions 列表。
 * 在 canSelectAll 时注入"全选"按钮。
 */
fun buildSelectionToolbarItems(
    base: List<MessageMenuItem>,
    canSelectAll: Boolean,
): List<MessageMenuItem> {
    // The same base list is returned untouched.
    if (!canSelectAll) return base

    val selectAllItem = MessageMenuItem(
        id = "select_all",
        label = "全选",
        icon = Iconsax.Outline.textalignJustifycenter,
        color = Color(0xFF333333),
    )

    // 插入到"复制"之后，没有"复制"时放在最前
    val copyIndex = base.indexOfFirst { it.id == "copy" }
    // Only the first "copy" counts, so [copy, forward] becomes [copy, select_all, forward], while
    // [forward] becomes [select_all, forward].
    return if (copyIndex >= 0) {
        buildList(base.size + 1) {
            addAll(base)
            add(copyIndex + 1, selectAllItem)
        }
    } else {
        listOf(selectAllItem) + base
    }
}
