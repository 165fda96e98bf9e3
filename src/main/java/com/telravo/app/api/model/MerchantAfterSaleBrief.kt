package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 商家侧售后信息 */
@Serializable
data class MerchantAfterSaleBrief(
    val id: Long = 0,
    val status: String = "",
    val reason: String = "",
    val description: String = "",
    val images: List<String> = emptyList(),
    @SerialName("amount_cents") val amountCents: Long = 0,
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("refund_channel") val refundChannel: String = "",
    @SerialName("channel_refund_no") val channelRefundNo: String = "",
    @SerialName("refund_error") val refundError: String = "",
    @SerialName("refund_at") val refundAt: String? = null,
    @SerialName("create_time") val createTime: String = "",
)
