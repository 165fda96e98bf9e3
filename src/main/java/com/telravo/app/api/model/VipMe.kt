/*
 * Holds the current user's VIP status as decoded by kotlinx.serialization; defaults let absent
 * keys decode as non-VIP with zero level and experience.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps snake_case JSON keys, including "package", onto these properties.
 */
@Serializable
data class VipMe(
    @SerialName("is_vip") val isVip: Boolean = false,
    val vip: VipRecord? = null,
    @SerialName("package") val packageInfo: VipPackage? = null,
    @SerialName("vip_level") val vipLevel: Long = 0L,
    @SerialName("vip_exp") val vipExp: Long = 0L,
    @SerialName("vip_level_info") val vipLevelInfo: VipLevelInfo = VipLevelInfo()
)
