/*
 * Holds the decoded result of checking a group-buy merchant provider invite; every field has a
 * default, so keys missing from the JSON still decode.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * districtCode reads the snake_case key district_code, and provider and invite stay null when the
 * response leaves them out.
 */
@Serializable
data class GroupBuyMerchantProviderInviteCheck(
    val valid: Boolean = false,
    val reason: String = "",
    @SerialName("district_code") val districtCode: String = "",
    val provider: GroupBuyMerchantProviderInviteProvider? = null,
    val invite: GroupBuyMerchantProviderInviteBrief? = null
)
