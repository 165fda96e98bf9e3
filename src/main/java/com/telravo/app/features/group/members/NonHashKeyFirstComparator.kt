/*
 * Orders keys by one flag: "#" counts as 1 and every other key as 0.
 */
package com.telravo.app.features.group.members

import kotlin.comparisons.compareValues

/** 分组键排序：非 "#" 的键在前，"#" 排在最后 */
internal class NonHashKeyFirstComparator : Comparator<String> {
    /**
     * For example, "A" vs "#" gives compareValues(0, 1) = -1, while "A" vs "B" gives 0.
     */
    override fun compare(o1: String, o2: String): Int =
        compareValues(if (o1 == "#") 1 else 0, if (o2 == "#") 1 else 0)
}
