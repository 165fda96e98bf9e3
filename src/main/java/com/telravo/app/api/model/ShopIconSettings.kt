/*
 * Carries six icon strings for shop shortcuts and detail-page actions, read from snake_case JSON
 * keys.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to an empty string, so a missing key still decodes without error.
 */
@Serializable
data class ShopIconSettings(
    @SerialName("quick_orders") val quickOrders: String = "",
    @SerialName("quick_after_sales") val quickAfterSales: String = "",
    @SerialName("quick_comments") val quickComments: String = "",
    @SerialName("quick_addresses") val quickAddresses: String = "",
    @SerialName("detail_service") val detailService: String = "",
    @SerialName("detail_share") val detailShare: String = "",
)
