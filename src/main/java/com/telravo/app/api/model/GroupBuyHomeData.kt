/*
 * Home-screen group-buy payload for kotlinx.serialization; the defaults let missing JSON keys
 * decode as empty sections.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyHomeData(
    val city: GroupBuyCity = GroupBuyCity(),
    val banners: List<GroupBuyBanner> = emptyList(),
    val categories: List<GroupBuyCategory> = emptyList(),
    val seckill: GroupBuySeckill? = null,
    @SerialName("hot_rank") val hotRank: List<GroupBuyHotRankItem> = emptyList(),
    val nearby: List<GroupBuyNearbyStore> = emptyList(),
    val recommend: GroupBuyRecommend = GroupBuyRecommend()
) {
    /**
     * A null seckill counts as empty; city, categories and nearby stores are not checked.
     */
    val isEmpty: Boolean
        get() = banners.isEmpty() && recommend.list.isEmpty() && hotRank.isEmpty() && (seckill?.items?.isEmpty() != false)
}
