package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 申请提现返回 */
@Serializable
data class MerchantWithdrawCreated(
    val id: Long = 0L,
    @SerialName("withdraw_no") val withdrawNo: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0L,
    val status: String = "",
)
