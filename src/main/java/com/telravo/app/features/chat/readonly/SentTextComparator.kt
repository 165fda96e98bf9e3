/*
 * Orders message items by sendTime so earlier messages come first.
 */
package com.telravo.app.features.chat.readonly

import com.telravo.app.features.chat.MessageItemUI

/** 按发送时间戳排序的比较器。 */
private class SentTextComparator : Comparator<MessageItemUI> {
    /**
     * compareValues yields negative, zero or positive, following sendTime.
     */
    override fun compare(a: MessageItemUI, b: MessageItemUI): Int =
        compareValues(a.sendTime, b.sendTime)
}
