package com.telravo.app.api.model

/** 商户端退款状态码。 */
object GroupBuyMerchantRefundStatus {
    /**
     * Codes rise in steps of ten, in the order listed here.
     */
    const val APPLIED = 10    // 已申请
    const val AUDITING = 20   // 审核中
    const val PROCESSING = 30 // 处理中
    const val SUCCESS = 40    // 退款成功
    const val FAILED = 50     // 退款失败
    const val REJECTED = 60   // 已拒绝
    const val CANCELLED = 70  // 已取消
}
