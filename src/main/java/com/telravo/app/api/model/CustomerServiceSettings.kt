/*
 * Serializable customer service contact settings; snake_case JSON keys map to camelCase
 * properties, and absent fields decode as disabled or empty.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CustomerServiceSettings(
    val enabled: Boolean = false,
    @SerialName("contact_user_id") val contactUserId: String = "",
    val nickname: String = "",
    val avatar: String = "",
    @SerialName("welcome_message") val welcomeMessage: String = ""
)
