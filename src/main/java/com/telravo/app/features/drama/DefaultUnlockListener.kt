/*
 * Decides how many episodes one unlock grants, capped by what remains of the drama.
 */
package com.telravo.app.features.drama

import com.bytedance.sdk.djx.interfaces.listener.IDJXDramaUnlockListener
import com.bytedance.sdk.djx.model.DJXDrama

/**
 * 锁定集的解锁规则：看一次广告解锁 [lockSet] 集，不超过剩余集数。
 */
internal class DefaultUnlockListener(private val lockSet: Int) : IDJXDramaUnlockListener {
    /**
     * Example: lockSet 3, total 10, episode 9 gives min(3, 10 - 9 + 1) = 2, never below 1; a total
     * of 0 or less returns lockSet unchanged.
     */
    override fun unlockEpisodes(drama: DJXDrama, episode: Int): Int =
        if (drama.total > 0) lockSet.coerceAtMost(drama.total - episode + 1).coerceAtLeast(1) else lockSet
}
