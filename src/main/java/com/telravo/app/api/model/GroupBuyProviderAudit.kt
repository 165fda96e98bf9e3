package com.telravo.app.api.model

/** 审核结果常量 */
object GroupBuyProviderAudit {
    /** 未申请 */
    const val NONE = 0
    /**
     * Audit codes are plain Ints, stepping by ten above NONE.
     */
    const val PENDING = 10    // 待审核
    const val REJECTED = 20   // 不通过
    const val APPROVED = 30   // 通过
    const val SUSPENDED = 40  // 暂停
}
