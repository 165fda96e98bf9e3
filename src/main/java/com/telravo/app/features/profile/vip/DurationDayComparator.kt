/*
 * Orders VIP packages ascending by durationDay; equal durations compare as zero.
 */
package com.telravo.app.features.profile.vip

import com.telravo.app.api.model.VipPackage

private class DurationDayComparator : Comparator<VipPackage> {
    override fun compare(o1: VipPackage, o2: VipPackage): Int = o1.durationDay.compareTo(o2.durationDay)
}
