/*
 * Carries one group member's platform balance, decoded from snake_case JSON keys.
 */
package com.telravo.app.features.group.members

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The balance stays text, and absent keys take the defaults.
 */
@Serializable
data class WalletGroupMemberCoin(
    @SerialName("user_id") val userId: String = "",
    @SerialName("platform_balance") val platformBalance: String = "0.00",
)
