package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 充值下单结果；pay_payload 交给支付渠道拉起支付 */
@Serializable
data class RechargeResponse(
    @SerialName("merchant_order_no") val merchantOrderNo: String = "",
    @SerialName("pay_payload") val payPayload: String = "",
)
