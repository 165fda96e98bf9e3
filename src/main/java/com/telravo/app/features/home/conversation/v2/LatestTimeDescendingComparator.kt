package com.telravo.app.features.home.conversation.v2

class LatestTimeDescendingComparator(
    private val previous: Comparator<ListEntry>,
) : Comparator<ListEntry> {
    override fun compare(
        first: ListEntry,
        second: ListEntry,
    ): Int {
        // The previous comparator decides first; sort time only breaks its ties, newest first.
        val pinned = previous.compare(first, second)
        if (pinned != 0) return pinned
        return compareValues(second.sortTime, first.sortTime)
    }
}
