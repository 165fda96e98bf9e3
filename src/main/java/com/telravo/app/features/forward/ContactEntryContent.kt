/*
 * Draws one entry of the forward directory by index: section and letter headers, or friend and
 * group rows that show whether their forward target is selected in the screen model and toggle it
 * on click.
 */
package com.telravo.app.features.forward

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class ContactEntryContent(
    private val screenModel: ForwardScreenModel,
    private val items: List<ContactEntry>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Indexing throws when index is outside items, so the caller's item count must match this
        // list.
        when (val entry = items[index]) {
            is ContactEntry.Top -> SectionHeader(entry.title)
            is ContactEntry.Letter -> DirectoryLetterHeader(entry.letter)
            is ContactEntry.Friend -> {
                val target = ForwardTarget.Friend(entry.item)
                // The remembered click handler is rebuilt only when the screen model or target
                // stops comparing equal.
                ForwardDirectoryRow(
                    avatarURL = entry.item.faceURL,
                    title = entry.item.showName,
                    subtitle = null,
                    selected = screenModel.isTargetSelected(target),
                    onClick = remember(screenModel, target) { ToggleForwardTarget(screenModel, target) }
                )
            }
            is ContactEntry.Group -> {
                val target = ForwardTarget.Conversation(entry.item)
                ForwardDirectoryRow(
                    avatarURL = entry.item.faceURL,
                    title = entry.item.showName,
                    subtitle = "群聊",
                    selected = screenModel.isTargetSelected(target),
                    onClick = remember(screenModel, target) { ToggleForwardTarget(screenModel, target) }
                )
            }
        }
    }
}
