/*
 * Holds merchant verification totals decoded from snake_case JSON keys, each defaulting to zero
 * when absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantVerifyStat(
    @SerialName("verify_count") val verifyCount: Long = 0,
    @SerialName("verify_uses") val verifyUses: Long = 0,
    @SerialName("verify_amount_cents") val verifyAmountCents: Long = 0,
)
