package com.telravo.app.api.model

/**
 * 实名状态码
 * - -1 未提交
 * - 0 待审核
 * - 1 已通过
 * - 2 已拒绝
 * - 3 已撤销
 */
object RealNameStatusCodes {
    /**
     * The only negative code; the submitted states run from 0 to 3.
     */
    const val NOT_SUBMITTED = -1
    const val PENDING = 0
    const val APPROVED = 1
    const val REJECTED = 2
    const val REVOKED = 3
}
