/*
 * Orders messages oldest first by comparing their sendTime values in ascending order.
 */
package com.telravo.app.features.chat

/** 按 sendTime 升序比较。 */
internal class MessageSendTimeComparator : Comparator<MessageItemUI> {
    override fun compare(o1: MessageItemUI, o2: MessageItemUI): Int =
        compareValues(o1.sendTime, o2.sendTime)
}
