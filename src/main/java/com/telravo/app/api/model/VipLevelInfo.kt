/*
 * Holds VIP level and experience figures decoded from JSON, with snake_case keys mapped to
 * camelCase properties through SerialName.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to zero or false, so a response that lacks any key still decodes.
 */
@Serializable
data class VipLevelInfo(
    val exp: Long = 0,
    val level: Long = 0,
    @SerialName("exp_step") val expStep: Long = 0,
    @SerialName("current_exp") val currentExp: Long = 0,
    @SerialName("next_level_exp") val nextLevelExp: Long = 0,
    val progress: Double = 0.0,
    @SerialName("is_max") val isMax: Boolean = false,
)
