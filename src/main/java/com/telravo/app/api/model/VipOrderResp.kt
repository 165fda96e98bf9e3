/*
 * Holds a VIP order response decoded from snake_case JSON keys; absent fields default to empty,
 * zero or null.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class VipOrderResp(
    @SerialName("merchant_order_no") val merchantOrderNo: String = "",
    val amount: Double = 0.0,
    @SerialName("amount_cents") val amountCents: Long = 0,
    val status: String = "",
    @SerialName("pay_method") val payMethod: String = "",
    @SerialName("pay_payload") val payPayload: String = "",
    @SerialName("expire_time") val expireTime: String = "",
    @SerialName("package") val packageInfo: VipPackage? = null,
) {
    /**
     * True only for the exact, case-sensitive status "paid"; a missing status gives false.
     */
    val isPaid: Boolean get() = status == "paid"
}
