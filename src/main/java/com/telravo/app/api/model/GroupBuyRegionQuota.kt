package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 团购区域的名额情况 */
@Serializable
data class GroupBuyRegionQuota(
    @SerialName("region_code") val regionCode: String = "",
    val province: String = "",
    val city: String = "",
    val district: String = "",
    val open: Boolean = false,
    @SerialName("max_providers") val maxProviders: Int = 0,
    val occupied: Int = 0,
    val remaining: Int = 0,
    @SerialName("mine_status") val mineStatus: Int = 0,
    @SerialName("mine_expire_time") val mineExpireTime: String? = null,
)
