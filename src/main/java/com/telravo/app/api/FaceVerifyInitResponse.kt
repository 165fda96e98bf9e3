/*
 * Carries the reply that starts face verification as snake_case JSON fields; a field missing from
 * the payload decodes to an empty string.
 */
package com.telravo.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FaceVerifyInitResponse(
    @SerialName("certify_id") val certifyId: String = "",
    @SerialName("outer_order_no") val outerOrderNo: String = "",
)
