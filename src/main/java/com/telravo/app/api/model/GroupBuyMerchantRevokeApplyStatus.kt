/*
 * Groups the revoke-application status codes as plain Int constants, one apart by ten each.
 */
package com.telravo.app.api.model

/** 团购撤销申请状态 */
object GroupBuyMerchantRevokeApplyStatus {
    const val NONE = 0
    const val PENDING = 10
    const val APPROVED = 20
    const val REJECTED = 30
}
