/*
 * Integer audit-state codes, with separate machine and manual pending stages.
 */
package com.telravo.app.api.model

/**
 * 圈子审核状态码.
 */
object CircleAuditStatus {
    const val MACHINE_PENDING = 0
    const val PASS = 1
    const val REJECT = 2
    const val MANUAL_PENDING = 3
}
