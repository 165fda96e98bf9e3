/*
 * Decodes a service-list response of MineServiceDTO entries, three feature flags, disabled cell
 * names and an update-time string.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing a key still decodes, with the flags true and
 * the lists empty.
 */
@Serializable
data class MineServiceResponse(
    val list: List<MineServiceDTO> = emptyList(),
    @SerialName("wallet_enabled") val walletEnabled: Boolean = true,
    @SerialName("ai_roles_enabled") val aiRolesEnabled: Boolean = true,
    @SerialName("shop_orders_enabled") val shopOrdersEnabled: Boolean = true,
    @SerialName("disabled_cells") val disabledCells: List<String> = emptyList(),
    @SerialName("update_time") val updateTime: String = ""
)
