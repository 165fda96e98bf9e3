/*
 * Decodes a group-expansion order response, mapping snake_case JSON keys to properties; since
 * every property has a default, absent keys become empty, zero or null values, and isPaid reads
 * payment state from status.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 群扩容订单响应。
 */
@Serializable
data class GroupExpansionOrderResp(
    @SerialName("merchant_order_no") val merchantOrderNo: String = "",
    val amount: Double = 0.0,
    @SerialName("amount_cents") val amountCents: Long = 0,
    val status: String = "",                      // 已支付时为 "paid"
    @SerialName("pay_method") val payMethod: String = "",
    @SerialName("pay_payload") val payPayload: String = "",
    @SerialName("group_id") val groupId: Long = 0,
    @SerialName("new_max") val newMax: Int = 0,
    @SerialName("current_max") val currentMax: Int = 0,
    @SerialName("package") val packageInfo: GroupExpansionPackage? = null
) {
    /**
     * Case-sensitive exact match on "paid", so the empty default status from a missing key yields
     * false.
     */
    val isPaid: Boolean get() = status == "paid"
}
