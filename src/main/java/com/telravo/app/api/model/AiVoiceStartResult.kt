/*
 * Pairs an optional start reply with a busy flag and error text.
 */
package com.telravo.app.api.model

data class AiVoiceStartResult(
    val response: AiVoiceStartResponse? = null,
    val isBusy: Boolean = false,
    val errorMsg: String = "",
)
