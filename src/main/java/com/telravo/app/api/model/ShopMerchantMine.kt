/*
 * Holds merchant application state decoded from snake_case JSON; missing keys fall back to status
 * "none" and null nested objects.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShopMerchantMine(
    @SerialName("is_realname") val isRealname: Boolean = false,
    val applied: Boolean = false,
    val status: String = "none",
    @SerialName("reject_reason") val rejectReason: String = "",
    val shop: ShopMerchantBrief? = null,
    val groupbuy: ShopMerchantGroupBuyIdentity? = null
) {
    val isApproved: Boolean get() = status == "approved"
    /**
     * Granted when the status is exactly "approved" or the group-buy identity is approved; a null
     * groupbuy counts as not approved.
     */
    val hasMerchantNoticeAccess: Boolean get() = isApproved || groupbuy?.approved == true
}
