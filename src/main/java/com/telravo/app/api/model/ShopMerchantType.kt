/*
 * Integer constants for merchant types, zero marking the unset value.
 */
package com.telravo.app.api.model

/** 商家类型。 */
object ShopMerchantType {
    const val UNSET = 0
    const val COMPANY = 1
    const val PERSONAL = 2
}
