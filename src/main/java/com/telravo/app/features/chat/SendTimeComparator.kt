/*
 * Orders message UI items by ascending sendTime through compareValues.
 */
package com.telravo.app.features.chat

class SendTimeComparator<T> : Comparator<MessageItemUI> {
    override fun compare(a: MessageItemUI, b: MessageItemUI) = compareValues(a.sendTime, b.sendTime)
}
