/*
 * Sorts message items by sendTime through compareValues.
 */
package com.telravo.app.features.chat.readonly

import com.telravo.app.features.chat.MessageItemUI

/** 按发送时间戳升序排列。 */
private class InitialContextComparator : Comparator<MessageItemUI> {
    /**
     * Equal send times return zero, so neither item is ranked ahead.
     */
    override fun compare(a: MessageItemUI, b: MessageItemUI): Int =
        compareValues(a.sendTime, b.sendTime)
}
