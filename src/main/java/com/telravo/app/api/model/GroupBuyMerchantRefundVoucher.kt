package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 商家退款核销码
 *
 * - 金额统一分；
 * - flows: 核销码的流水记录。
 */
@Serializable
data class GroupBuyMerchantRefundVoucher(
    val id: String = "",
    @SerialName("voucher_code")
    val voucherCode: String = "",
    val status: Int = 0,
    @SerialName("status_text")
    val statusText: String = "",
    val title: String = "",
    @SerialName("deal_id")
    val dealId: String = "",
    @SerialName("sku_id")
    val skuId: String = "",
    @SerialName("store_id")
    val storeId: String = "",
    @SerialName("face_value_cents")
    val faceValueCents: Long = 0L,
    @SerialName("paid_amount_cents")
    val paidAmountCents: Long = 0L,
    @SerialName("total_uses")
    val totalUses: Int = 0,
    @SerialName("used_uses")
    val usedUses: Int = 0,
    @SerialName("valid_start_time")
    val validStartTime: String? = null,
    @SerialName("valid_end_time")
    val validEndTime: String? = null,
    @SerialName("last_verify_time")
    val lastVerifyTime: String? = null,
    val flows: List<GroupBuyMerchantRefundVoucherFlow> = emptyList()
)
