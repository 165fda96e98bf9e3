/*
 * Holds one merchant review entry decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto properties; every field has a default, so absent keys decode to zero, an empty string or an
 * empty list.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 商家评论列表的评论条目 */
@Serializable
data class MerchantComment(
    val id: Long = 0,
    @SerialName("order_id") val orderId: Long = 0,
    @SerialName("user_id") val userId: String = "",
    @SerialName("goods_id") val goodsId: Long = 0,
    @SerialName("goods_title") val goodsTitle: String = "",
    @SerialName("goods_cover") val goodsCover: String = "",
    val rating: Int = 0,
    val content: String = "",
    val images: List<String> = emptyList(),
    @SerialName("is_anonymous") val isAnonymous: Int = 0,
    val status: String = "",
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("create_time") val createTime: String = "",
) {
    /**
     * True only for the exact lowercase status "pending"; the empty default or any other value
     * gives false.
     */
    val isPending: Boolean get() = status == "pending"
}
