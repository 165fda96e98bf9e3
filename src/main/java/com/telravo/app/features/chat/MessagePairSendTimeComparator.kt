/*
 * Orders message pairs ascending by the first element's sendTime and ignores the second element,
 * so sorting puts the earliest-sent pairs first.
 */
package com.telravo.app.features.chat

import com.telravo.app.openim.OpenIMMessageInfo

import kotlin.Pair
import kotlin.comparisons.compareValues

internal class MessagePairSendTimeComparator<T> : Comparator<Pair<OpenIMMessageInfo, T>> {
    override fun compare(
        a: Pair<OpenIMMessageInfo, T>,
        b: Pair<OpenIMMessageInfo, T>
    ): Int = compareValues(a.first.sendTime, b.first.sendTime)
}
