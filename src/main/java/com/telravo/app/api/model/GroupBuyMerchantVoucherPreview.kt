package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 商户核销预览 */
@Serializable
data class GroupBuyMerchantVoucherPreview(
    @SerialName("voucher_id") val voucherId: String = "",
    @SerialName("voucher_code") val voucherCode: String = "",
    @SerialName("order_id") val orderId: String = "",
    @SerialName("order_no") val orderNo: String = "",
    @SerialName("deal_id") val dealId: String = "",
    @SerialName("store_id") val storeId: String = "",
    @SerialName("store_name") val storeName: String = "",
    @SerialName("deal_type") val dealType: Int = 0,
    val title: String = "",
    @SerialName("face_value_cents") val faceValueCents: Long = 0,
    @SerialName("total_uses") val totalUses: Int = 0,
    @SerialName("used_uses") val usedUses: Int = 0,
    @SerialName("remain_uses") val remainUses: Int = 0,
    val status: Int = 0,
    @SerialName("status_text") val statusText: String = "",
    @SerialName("valid_start_time") val validStartTime: String = "",
    @SerialName("valid_end_time") val validEndTime: String = "",
    val usable: Boolean = false,
    @SerialName("unusable_reason") val unusableReason: String = "",
)
