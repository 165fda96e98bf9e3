/*
 * Serializable model of a shop comment decoded from snake_case JSON keys; every field has a
 * default, so keys missing from the payload decode to zero, empty or true values instead of
 * failing.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 我发布的评价。
 */
@Serializable
data class ShopMyComment(
    val id: Long = 0,
    @SerialName("goods_id") val goodsId: Long = 0,
    @SerialName("goods_title") val goodsTitle: String = "",
    @SerialName("goods_cover") val goodsCover: String = "",
    @SerialName("goods_available") val goodsAvailable: Boolean = true,
    val rating: Int = 0,
    val content: String = "",
    val images: List<String> = emptyList(),
    @SerialName("is_anonymous") val isAnonymous: Int = 0,
    val status: String = "",
    @SerialName("reject_reason") val rejectReason: String = "",
    @SerialName("create_time") val createTime: String = "",
) {
    /**
     * Maps the three known review states to Chinese display labels (for example "rejected" gives
     * 未通过); any other value, including an empty status, is returned unchanged.
     */
    val statusText: String
        get() = when (status) {
            "approved" -> "已发布"
            "rejected" -> "未通过"
            "pending" -> "审核中"
            else -> status
        }
}
