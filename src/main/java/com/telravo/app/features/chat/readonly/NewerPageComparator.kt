/*
 * Orders message items by sendTime, earliest first; equal times compare as zero.
 */
package com.telravo.app.features.chat.readonly

import com.telravo.app.features.chat.MessageItemUI

private class NewerPageComparator : Comparator<MessageItemUI> {
    override fun compare(a: MessageItemUI, b: MessageItemUI): Int =
        compareValues(a.sendTime, b.sendTime)
}
