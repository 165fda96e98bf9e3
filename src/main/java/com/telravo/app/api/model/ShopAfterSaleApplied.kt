package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 提交售后申请的结果 */
@Serializable
data class ShopAfterSaleApplied(
    @SerialName("after_sale_id") val afterSaleId: Long = 0,
    @SerialName("amount_cents") val amountCents: Long = 0,
)
