/*
 * Orders items by previous first, then breaks ties so that a newer latestMsgSendTime comes
 * earlier.
 */
package com.telravo.app.features.home.conversation

/**
 * 先按 previous 比较；相同时再按最新消息时间倒序。
 */
internal class ChatHistoryClearedLatestComparator(
    private val previous: Comparator<ConversationItemUI>,
) : Comparator<ConversationItemUI> {

    override fun compare(a: ConversationItemUI, b: ConversationItemUI): Int {
        val pinnedDiff = previous.compare(a, b)
        if (pinnedDiff != 0) return pinnedDiff
        // Arguments are swapped for descending order: a=300, b=50 gives compareValues(50, 300) <
        // 0, so a sorts first.
        return compareValues(b.latestMsgSendTime, a.latestMsgSendTime)
    }
}
