package com.telravo.app.api.model

import kotlinx.serialization.Serializable

/**
 * 充值套餐列表响应
 */
@Serializable
data class BalanceRechargePackageListResponse(
    val list: List<BalanceRechargePackage> = emptyList()
)
