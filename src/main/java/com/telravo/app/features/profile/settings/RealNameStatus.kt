/*
 * Maps integer verification codes to status values.
 */
package com.telravo.app.features.profile.settings

internal enum class RealNameStatus(val raw: Int) {
    NOT_SUBMITTED(-1),
    PENDING(0),
    APPROVED(1),
    REJECTED(2),
    REVOKED(3);

    companion object {
        /**
         * Unknown codes, such as 7, yield NOT_SUBMITTED.
         */
        fun from(raw: Int) = entries.firstOrNull { it.raw == raw } ?: NOT_SUBMITTED
    }
}
