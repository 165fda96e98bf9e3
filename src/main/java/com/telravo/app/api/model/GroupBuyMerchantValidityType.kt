/*
 * Integer codes for the validity type of group-buy merchant voucher products.
 */
package com.telravo.app.api.model

/** 团购商家侧适用券商品的有效期类型常量 */
object GroupBuyMerchantValidityType {
    const val FIXED = 1
    const val AFTER_BUY = 2
}
