/*
 * Integer status codes for store links, with a lookup from code to display text.
 */
package com.telravo.app.api.model

object GroupBuyMerchantStoreLinkStatus {
    const val PENDING = 10
    const val ACCEPTED = 20
    const val REJECTED = 30
    const val REVOKED = 40
    const val EXPIRED = 50

    /**
     * Any code outside the five constants, such as 0 or 15, gets the unknown-status label.
     */
    fun text(status: Int): String = when (status) {
        PENDING -> "待确认"
        ACCEPTED -> "已接受"
        REJECTED -> "已拒绝"
        REVOKED -> "已撤销"
        EXPIRED -> "已过期"
        else -> "未知状态"
    }
}
