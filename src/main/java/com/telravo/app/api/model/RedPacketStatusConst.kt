/*
 * Integer state codes 0 to 4 for red packets, plus deprecated aliases.
 */
package com.telravo.app.api.model

object RedPacketStatusConst {
    const val NORMAL = 0

    /**
     * Aliases share the value of their replacement, so existing comparisons still match.
     */
    @Deprecated("Use NORMAL instead", ReplaceWith("NORMAL"))
    const val CAN_GRAB = NORMAL
    const val CLAIMED = 1
    const val EXHAUSTED = 2

    @Deprecated("Use EXHAUSTED instead", ReplaceWith("EXHAUSTED"))
    const val FINISHED = EXHAUSTED
    const val EXPIRED = 3
    const val REFUNDED = 4
}
