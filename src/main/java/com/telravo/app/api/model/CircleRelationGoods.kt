package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 圈子关联商品的精简卡片。
 *
 * @property goodsId       商品主键。
 * @property priceCents    价格（分）。
 * @property maxPriceCents 最高价格（分）。
 * @property soldCount     累计售出。
 * @property ratingAvgX10  评分 × 10（如 47 = 4.7）。
 * @property ratingCount   评分参与人数。
 */
@Serializable
data class CircleRelationGoods(
    @SerialName("goods_id")      val goodsId: String = "",
    val title: String = "",
    val subtitle: String = "",
    val cover: String = "",
    @SerialName("goods_type")    val goodsType: String = "physical",
    @SerialName("price_cents")   val priceCents: Long = 0L,
    @SerialName("max_price_cents") val maxPriceCents: Long = 0L,
    @SerialName("sold_count")    val soldCount: Long = 0L,
    @SerialName("rating_avg_x10") val ratingAvgX10: Int = 0,
    @SerialName("rating_count")  val ratingCount: Int = 0,
    val status: Int = 1,
)
