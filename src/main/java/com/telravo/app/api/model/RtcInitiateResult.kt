/*
 * Outcome of starting a call, holding an optional reply, a busy flag and error text.
 */
package com.telravo.app.api.model

data class RtcInitiateResult(
    val response: RtcInitiateCallResponse? = null,
    val isBusy: Boolean = false,
    val errorMsg: String = "",
)
