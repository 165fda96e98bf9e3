/*
 * Serializable pair of code and verifyCode strings, with defaults for fields missing from the
 * input.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class MineSendCodeResult(
    val code: String = "",
    val verifyCode: String = ""
)
