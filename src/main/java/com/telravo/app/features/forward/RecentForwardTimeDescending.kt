/*
 * Orders recent-forward records newest first by comparing b's timestamp against a's.
 */
package com.telravo.app.features.forward

/** 最近转发列表：按 timestamp 从新到旧 */
internal object RecentForwardTimeDescending : Comparator<RecentForwardItem> {
    override fun compare(a: RecentForwardItem, b: RecentForwardItem): Int =
        b.timestamp.compareTo(a.timestamp)
}
