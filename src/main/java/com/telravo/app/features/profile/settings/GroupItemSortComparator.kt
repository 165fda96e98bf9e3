/*
 * Orders number-mall items by their sort field, lowest first, using compareValues on the two
 * values.
 */
package com.telravo.app.features.profile.settings

import com.telravo.app.api.model.NumberMallItem

class GroupItemSortComparator : Comparator<NumberMallItem> {
        override fun compare(o1: NumberMallItem, o2: NumberMallItem): Int {
            // 按 sort 升序
            return compareValues(o1.sort, o2.sort)
        }
    }
