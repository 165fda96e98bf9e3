package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 余额充值下单结果：原生支付串优先，否则走 H5 支付链接 */
@Serializable
data class BalanceRechargeResponse(
    @SerialName("merchant_order_no") val merchantOrderNo: String = "",
    @SerialName("pay_payload") val payPayload: String = "",
    @SerialName("pay_url") val payUrl: String = "",
)
