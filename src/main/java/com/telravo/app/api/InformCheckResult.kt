/*
 * Report-check result decoded by InformApi; missing fields default to false, 0 and empty.
 */
package com.telravo.app.api

import kotlinx.serialization.Serializable

@Serializable
data class InformCheckResult(
    val blocked: Boolean = false,
    val status: Int = 0,
    val message: String = ""
)
