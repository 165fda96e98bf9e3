/*
 * Serializable wrapper for one optional store, which is null when the field is absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantStoreDetail(
    val store: GroupBuyMerchantStore? = null,
)
