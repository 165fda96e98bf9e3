/*
 * Decodes a created store's id and audit status; absent keys yield an empty id and zero.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyMerchantStoreCreated(
    val id: String = "",
    @SerialName("audit_status") val auditStatus: Int = 0,
)
