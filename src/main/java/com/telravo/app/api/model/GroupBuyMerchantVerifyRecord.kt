/*
 * Holds one merchant voucher verification record decoded with kotlinx.serialization, with each
 * field defaulting to empty or zero so missing keys still decode. Two computed properties derive
 * its display text and revoke eligibility.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantVerifyRecord(
    @SerialName("verify_id") val verifyId: String = "",
    @SerialName("verify_no") val verifyNo: String = "",
    @SerialName("voucher_id") val voucherId: String = "",
    @SerialName("voucher_code") val voucherCode: String = "",
    @SerialName("order_id") val orderId: String = "",
    @SerialName("store_id") val storeId: String = "",
    @SerialName("store_name") val storeName: String = "",
    @SerialName("staff_id") val staffId: String = "",
    @SerialName("staff_name") val staffName: String = "",
    @SerialName("verify_uses") val verifyUses: Int = 0,
    @SerialName("verify_amount_cents") val verifyAmountCents: Long = 0,
    @SerialName("status") val status: Int = 0,
    @SerialName("verify_time") val verifyTime: String = "",
    @SerialName("revoke_time") val revokeTime: String = "",
    @SerialName("revoke_by") val revokeBy: String = "",
    @SerialName("revoke_reason") val revokeReason: String = "",
    @SerialName("revoke_apply_status") val revokeApplyStatus: Int = 0,
) {
    /**
     * Falls back from staff name to staff id to "-", skipping blank values; for example, a blank
     * name with id "S9" shows "S9".
     */
    val displayStaff: String
        get() = staffName.ifBlank { staffId.ifBlank { "-" } }

    /**
     * True only for VERIFIED or MANUAL status with a non-blank verifyId and no revoke application
     * that is PENDING or APPROVED; any other apply status allows a new application.
     */
    val canApplyRevoke: Boolean
        get() =
            ((status == GroupBuyMerchantVerifyStatus.VERIFIED || status == GroupBuyMerchantVerifyStatus.MANUAL) && verifyId.isNotBlank() && revokeApplyStatus != GroupBuyMerchantRevokeApplyStatus.PENDING && revokeApplyStatus != GroupBuyMerchantRevokeApplyStatus.APPROVED)
}
