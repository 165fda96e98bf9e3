/*
 * Serializable application outcome; status defaults to pending and shop may be absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ShopMerchantApplyResult(
    val status: String = "pending",
    val shop: ShopMerchantBrief? = null
)
