/*
 * Result of creating a store link; fields missing from the JSON decode to a null link and an empty
 * targetType.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantStoreLinkCreated(
    val link: GroupBuyMerchantStoreLink? = null,
    @SerialName("target_type") val targetType: String = ""
)
