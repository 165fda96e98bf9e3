package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 收款账户；type 为 alipay / bank_card 等 */
@Serializable
data class PaymentAccountItem(
    val id: Long = 0,
    val type: String = "",
    @SerialName("real_name") val realName: String = "",
    @SerialName("account_no") val accountNo: String = "",
    @SerialName("bank_name") val bankName: String = "",
)
