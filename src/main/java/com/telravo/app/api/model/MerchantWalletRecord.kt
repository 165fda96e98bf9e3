package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 商家钱包流水记录项。
 */
@Serializable
data class MerchantWalletRecord(
    val id: Long = 0,
    @SerialName("amount_cents") val amountCents: Long = 0,
    @SerialName("action_type") val actionType: Int = 0,
    @SerialName("action_type_text") val actionTypeText: String = "",
    @SerialName("related_order_id") val relatedOrderId: Long? = null,
    @SerialName("related_sub_order_id") val relatedSubOrderId: Long? = null,
    val remark: String = "",
    @SerialName("balance_after_cents") val balanceAfterCents: Long = 0,
    @SerialName("create_time") val createTime: String = ""
)
