/*
 * Orders message items by ascending sendTime, earliest first.
 */
package com.telravo.app.features.chat.readonly

import com.telravo.app.features.chat.MessageItemUI

/** 按发送时间戳排序的比较器。 */
private class OlderPageComparator : Comparator<MessageItemUI> {
    /**
     * A negative result means a was sent earlier.
     */
    override fun compare(a: MessageItemUI, b: MessageItemUI): Int =
        compareValues(a.sendTime, b.sendTime)
}
