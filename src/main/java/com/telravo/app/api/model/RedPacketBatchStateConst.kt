package com.telravo.app.api.model

/**
 * RedPacketBatchState 常量:
 * - 0 = 正常
 * - 1 = 已全部领取
 * - 2 = 已过期
 * - 3 = 已退款
 */
object RedPacketBatchStateConst {
    const val ACTIVE: Int = 0
    const val FINISHED: Int = 1
    /**
     * Values differ from RedPacketBatchStatusConst: EXPIRED is 2 here, 3 there.
     */
    const val EXPIRED: Int = 2
    const val REFUNDED: Int = 3
}
