/*
 * Integer codes step by ten, from DRAFT at 0 to FORCE_OFF at 50.
 */
package com.telravo.app.api.model

// 商户团购 deal 的状态值。
object GroupBuyMerchantDealStatus {
    const val DRAFT = 0
    const val PENDING = 10
    const val REJECTED = 20
    const val ONLINE = 30
    const val OFFLINE = 40
    const val FORCE_OFF = 50
}
