/*
 * Orders expansion packages by maxMembers ascending, so packages of 500, 100 and 200 sort as 100,
 * 200, 500.
 */
package com.telravo.app.features.group.expansion

import com.telravo.app.api.model.GroupExpansionPackage

class MaxMembersComparator : Comparator<GroupExpansionPackage> {
    override fun compare(a: GroupExpansionPackage, b: GroupExpansionPackage): Int =
        compareValues(a.maxMembers, b.maxMembers)
}
