/*
 * Orders conversation items so pinned ones come before unpinned ones.
 */
package com.telravo.app.features.home.conversation

private class CompareByPinnedDescending<T>() : Comparator<ConversationItemUI> {
    override fun compare(a: ConversationItemUI, b: ConversationItemUI): Int = compareValues(b.isPinned, a.isPinned)
}
