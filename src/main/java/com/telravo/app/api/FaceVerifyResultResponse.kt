/*
 * Carries the face verification outcome as snake_case JSON fields; any field missing from the
 * payload decodes to an empty string, false or zero, so a sparse reply still decodes.
 */
package com.telravo.app.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class FaceVerifyResultResponse(
    @SerialName("certify_id") val certifyId: String = "",
    val passed: Boolean = false,
    @SerialName("need_pay") val needPay: Boolean = false,
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0,
)
