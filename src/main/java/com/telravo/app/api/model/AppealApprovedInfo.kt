/*
 * Serializable appeal result holding an approval flag and its review time, both defaulting when
 * absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AppealApprovedInfo(
    val approved: Boolean = false,
    @SerialName("review_time") val reviewTime: String = ""
)
