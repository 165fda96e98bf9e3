package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 下单预览里的一行优惠明细 */
@Serializable
data class GroupBuyPriceDetail(
    val name: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0,
)
