/*
 * Serializable payload for a face-verification request; each field falls back to an empty string
 * when the JSON omits it.
 */
package com.telravo.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FaceVerifyUrlResponse(
    @SerialName("certify_id") val certifyId: String = "",
    @SerialName("certify_url") val certifyUrl: String = "",
    @SerialName("base_url") val baseUrl: String = ""
)
