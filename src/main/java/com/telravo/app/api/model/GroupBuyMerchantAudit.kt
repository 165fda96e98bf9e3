/*
 * Names integer audit status codes, spaced by tens from NONE at 0 to DISABLED at 40.
 */
package com.telravo.app.api.model

object GroupBuyMerchantAudit {
    const val NONE = 0
    const val PENDING = 10
    const val REJECTED = 20
    const val APPROVED = 30
    const val DISABLED = 40
}
