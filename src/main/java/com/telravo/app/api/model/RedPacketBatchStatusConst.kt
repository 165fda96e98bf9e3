package com.telravo.app.api.model

/**
 * 红包批次状态常量:
 * - NORMAL(0)    正常
 * - CLAIMED(1)   已领取
 * - EXHAUSTED(2) 已领完
 * - EXPIRED(3)   已过期
 * - REFUNDED(4)  已退款
 *
 * CAN_GRAB 与 FINISHED 为旧名, 分别等同 NORMAL 与 EXHAUSTED.
 */
object RedPacketBatchStatusConst {
    /**
     * Aliases equal NORMAL and EXHAUSTED, so a when cannot tell old and new names apart.
     */
    @Deprecated("Use NORMAL instead", ReplaceWith("NORMAL"))
    const val CAN_GRAB: Int = 0
    const val NORMAL: Int = 0
    const val CLAIMED: Int = 1
    @Deprecated("Use EXHAUSTED instead", ReplaceWith("EXHAUSTED"))
    const val FINISHED: Int = 2
    const val EXHAUSTED: Int = 2
    const val EXPIRED: Int = 3
    const val REFUNDED: Int = 4
}
