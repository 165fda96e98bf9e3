/*
 * Report status codes; isFinal is true only for RESOLVED or IGNORED.
 */
package com.telravo.app.api.model

object ReportStatus {
    const val PENDING = 0
    const val RESOLVED = 1
    const val IGNORED = 2

    fun isFinal(status: Int) = status == RESOLVED || status == IGNORED
}
