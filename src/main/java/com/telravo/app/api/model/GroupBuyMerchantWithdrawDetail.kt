/*
 * Wraps one optional GroupBuyMerchantWithdraw, which is null when the withdraw field is absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantWithdrawDetail(
    val withdraw: GroupBuyMerchantWithdraw? = null,
)
