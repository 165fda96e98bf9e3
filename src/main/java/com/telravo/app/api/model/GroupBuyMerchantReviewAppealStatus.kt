/*
 * Integer codes for an appeal's state, from zero for none, spaced by ten.
 */
package com.telravo.app.api.model

object GroupBuyMerchantReviewAppealStatus {
    const val NONE = 0
    const val PENDING = 10
    const val APPROVED = 20
    const val REJECTED = 30
}
