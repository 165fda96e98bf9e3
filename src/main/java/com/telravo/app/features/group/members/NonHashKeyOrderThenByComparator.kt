/*
 * Adds a tie-breaker to another comparator: natural string order is used only when the previous
 * comparator returns 0.
 */
package com.telravo.app.features.group.members

import kotlin.comparisons.compareValues

/** 先按前一比较器，相同时按键的自然顺序 */
internal class NonHashKeyOrderThenByComparator(
    private val previous: Comparator<String>
) : Comparator<String> {
    override fun compare(o1: String, o2: String): Int {
        val r = previous.compare(o1, o2)
        // With the "#"-last comparator, "B" vs "A" first ties at 0, then compareValues gives a
        // positive result.
        return if (r != 0) r else compareValues(o1, o2)
    }
}
