package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// 适用门店
@Serializable
data class GroupBuyMerchantDealStoreBrief(
    val id: String = "",
    val name: String = "",
    val address: String = "",
    @SerialName("business_status") val businessStatus: Int = 0,
    @SerialName("audit_status") val auditStatus: Int = 0,
)
