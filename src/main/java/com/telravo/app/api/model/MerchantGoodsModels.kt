/*
 * Derives pagination and status labels for merchant lists: each hasMore returns true while page
 * times pageSize is below total (page 2, size 15, total 31 gives 30 < 31, so true), and unknown
 * comment statuses echo back unless blank.
 */
package com.telravo.app.api.model

/** 是否还有下一页：page * pageSize < total。 */
fun MerchantGoodsPage.hasMore(page: Int, pageSize: Int): Boolean = page * pageSize < total

/** 是否还有下一页：page * pageSize < total。 */
fun MerchantCardPage.hasMore(page: Int, pageSize: Int): Boolean = page * pageSize < total

/** 是否还有下一页：page * pageSize < total。 */
fun MerchantCommentPage.hasMore(page: Int, pageSize: Int): Boolean = page * pageSize < total

/** 卡密状态字（0未使用 1已使用 2已作废）转中文。 */
fun merchantCardStatusText(status: Int): String = when (status) {
    // Card codes other than 0, 1 and 2 map to the fallback label instead of failing.
    0 -> "未使用"
    1 -> "已使用"
    2 -> "已作废"
    else -> "未知"
}

/** 评论审核状态转中文。 */
fun merchantCommentStatusText(status: String): String = when (status) {
    "pending" -> "待审核"
    "approved" -> "已通过"
    "rejected" -> "已驳回"
    else -> status.ifBlank { "未知" }
}
