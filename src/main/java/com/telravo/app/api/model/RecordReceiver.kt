/*
 * Holds one receiver's entry decoded from JSON with kotlinx.serialization, mapping the snake_case
 * keys onto camelCase properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that omits a key still decodes.
 */
@Serializable
data class RecordReceiver(
    @SerialName("user_id") val userId: String = "",
    val nickname: String = "",
    val avatar: String = "",
    val amount: Long = 0,
    @SerialName("is_best") val isBest: Boolean = false,
    @SerialName("is_worst") val isWorst: Boolean = false,
    @SerialName("is_pretty_number") val isPrettyNumber: Boolean = false
)
