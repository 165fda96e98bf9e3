/*
 * Sorts pinned conversations ahead: with b pinned and a not, compareValues(true, false) > 0, so b
 * leads.
 */
package com.telravo.app.features.home.conversation

/**
 * 排序第一关键字：置顶会话排在前面（isPinned 降序）。
 */
internal class ChatHistoryClearedPinnedComparator<T> : Comparator<ConversationItemUI> {

    override fun compare(a: ConversationItemUI, b: ConversationItemUI): Int =
        compareValues(b.isPinned, a.isPinned)
}
