/*
 * Swaps the arguments to compareValues so entries sort by isPinned, largest first.
 */
package com.telravo.app.features.home.conversation.v2

class PinnedDescendingComparator : Comparator<ListEntry> {
    override fun compare(first: ListEntry, second: ListEntry) =
        compareValues(second.isPinned, first.isPinned)
}
