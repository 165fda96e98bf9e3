/*
 * Serializable claim response wrapping an optional voucher, which decodes as null when the key is
 * absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyVoucherClaimResult(
    val voucher: GroupBuyVoucher? = null
)
