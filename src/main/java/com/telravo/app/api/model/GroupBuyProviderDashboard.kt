package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** 服务商后台首页数据。 */
@Serializable
data class GroupBuyProviderDashboard(
    @SerialName("merchant_count") val merchantCount: Long = 0,
    @SerialName("store_count") val storeCount: Long = 0,
    @SerialName("pending_bindings") val pendingBindings: Long = 0,
    @SerialName("pending_releases") val pendingReleases: Long = 0,
    @SerialName("gmv_cents") val gmvCents: Long = 0,
    @SerialName("refunded_cents") val refundedCents: Long = 0,
    @SerialName("verify_amount_cents") val verifyAmountCents: Long = 0,
    @SerialName("commission_pending_cents") val commissionPendingCents: Long = 0,
    @SerialName("commission_settled_cents") val commissionSettledCents: Long = 0,
    @SerialName("commission_frozen_cents") val commissionFrozenCents: Long = 0,
    @SerialName("commission_pending_orders") val commissionPendingOrders: Long = 0,
    val wallet: GroupBuyProviderWallet? = null,
    @SerialName("wallet_pending_cents") val walletPendingCents: Long = 0,
)
