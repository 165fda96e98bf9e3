/*
 * Holds one real-name verification record decoded with kotlinx.serialization, mapping snake_case
 * JSON keys to properties and deriving a revocation check from the numeric status.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent from the JSON decode to empty strings, status -1 or
 * a null pendingPay instead of failing; isRevoked has no backing field, so it is recomputed on
 * each read and never serialized.
 */
@Serializable
data class RealNameInfo(
    val id: String = "",
    @SerialName("user_id") val userId: String = "",
    @SerialName("real_name") val realName: String = "",
    @SerialName("id_card_no") val idCardNo: String = "",
    @SerialName("front_image") val frontImage: String = "",
    @SerialName("back_image") val backImage: String = "",
    val status: Int = -1,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("revoke_time") val revokeTime: String = "",
    @SerialName("revoke_reason") val revokeReason: String = "",
    val msg: String = "",
    @SerialName("create_time") val createTime: String = "",
    @SerialName("update_time") val updateTime: String = "",
    @SerialName("pending_pay") val pendingPay: RealNamePendingPay? = null
) {
    // Status code 3 marks a revoked verification.
    val isRevoked: Boolean get() = status == RealNameStatusCodes.REVOKED
}
