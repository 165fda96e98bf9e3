package com.telravo.app.core.deeplink

/**
 * 团购详情深链接目标。
 */
data class GroupBuyDeepLink(
    val type: String,
    val id: String,
) {
    /** Canonical app-scheme form used as the pending route value. */
    val canonicalUrl: String
        get() = "telravo://groupbuy/$type/$id"
}
