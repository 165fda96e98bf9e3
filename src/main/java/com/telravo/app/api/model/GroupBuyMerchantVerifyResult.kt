package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 商家核销成功结果 */
@Serializable
data class GroupBuyMerchantVerifyResult(
    @SerialName("verify_no") val verifyNo: String = "",
    @SerialName("verify_id") val verifyId: String = "",
    @SerialName("voucher_id") val voucherId: String = "",
    @SerialName("title") val title: String = "",
    @SerialName("deal_type") val dealType: Int = 0,
    @SerialName("verify_uses") val verifyUses: Int = 0,
    @SerialName("remain_uses") val remainUses: Int = 0,
    @SerialName("verify_amount_cents") val verifyAmountCents: Long = 0,
    @SerialName("verify_time") val verifyTime: String = "",
    @SerialName("store_name") val storeName: String = ""
)
