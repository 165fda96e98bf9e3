package com.telravo.app.api.model

/** Audit status: 0=pending, 1=pass, 2=reject */
object AuditStatus {
    const val PENDING = 0
    const val PASS = 1
    const val REJECT = 2

    /**
     * Only PASS and REJECT are final; PENDING or unknown values are not.
     */
    fun isFinal(status: Int): Boolean = status == PASS || status == REJECT
}
