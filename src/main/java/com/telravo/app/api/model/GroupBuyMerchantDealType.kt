package com.telravo.app.api.model

/**
 * Deal type codes are plain Int constants, numbered from 1.
 */
object GroupBuyMerchantDealType {
    const val SINGLE = 1 // 单次使用
    const val CASH = 2 // 代金券
    const val MULTI = 3 // 多期
}
