/*
 * Holds one merchant card record decoded from snake_case JSON keys by kotlinx.serialization;
 * absent keys fall back to zero, empty or null, and the numeric status is exposed as three boolean
 * flags.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MerchantCard(
    val id: Long = 0,
    @SerialName("goods_id") val goodsId: Long = 0,
    @SerialName("sku_id") val skuId: Long = 0,
    @SerialName("batch_no") val batchNo: String = "",
    val status: Int = 0,
    @SerialName("order_id") val orderId: Long? = null,
    @SerialName("sub_order_id") val subOrderId: Long? = null,
    @SerialName("used_at") val usedAt: String? = null,
    val remark: String = "",
    @SerialName("create_time") val createTime: String = ""
) {
    // status: 0 = unused, 1 = used, 2 = invalid
    val isUsed: Boolean get() = status == 1
    /**
     * A status outside 0 to 2 leaves isUsed, isInvalid and isUnused all false.
     */
    val isInvalid: Boolean get() = status == 2
    val isUnused: Boolean get() = status == 0
}
