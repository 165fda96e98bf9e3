/*
 * Orders strings longest first by swapping the arguments to compareValues.
 */
package com.telravo.app.features.chat

/** 按字符串长度降序比较（较长的排前面）。 */
internal class AtSendPayloadLengthComparator : Comparator<String> {
    override fun compare(o1: String, o2: String) = compareValues(o2.length, o1.length)
}
