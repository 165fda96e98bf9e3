/*
 * Breaks ties of an earlier comparator by latest message send time.
 */
package com.telravo.app.features.home.conversation

private class ThenByLatestMsgSendTimeDescending<T>(val comparator: Comparator<ConversationItemUI>) :
    Comparator<ConversationItemUI> {
    override fun compare(a: ConversationItemUI, b: ConversationItemUI): Int {
        val previousCompare = comparator.compare(a, b)
        // Swapping b and a makes newer send times sort first.
        return if (previousCompare != 0) previousCompare
        else compareValues(b.latestMsgSendTime, a.latestMsgSendTime)
    }
}
