package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 商户卡密按批次（batch_no）聚合的一行统计数据。
 */
@Serializable
data class MerchantCardBatch(
    @SerialName("batch_no") val batchNo: String = "",
    @SerialName("goods_id") val goodsId: Long = 0L,
    @SerialName("sku_id") val skuId: Long = 0L,
    val total: Long = 0L,
    val unused: Long = 0L,
    val used: Long = 0L,
    val invalid: Long = 0L,
    @SerialName("create_time") val createTime: String = "",
)
