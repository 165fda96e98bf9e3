package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 团购商家侧：首页「待办」角标三项
 */
@Serializable
data class GroupBuyMerchantTodo(
    @SerialName("pending_refund_count") val pendingRefundCount: Long = 0,
    @SerialName("pending_review_count") val pendingReviewCount: Long = 0,
    @SerialName("expiring_voucher_count") val expiringVoucherCount: Long = 0
)
