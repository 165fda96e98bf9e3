/*
 * Holds one wallet ledger entry decoded from JSON through kotlinx.serialization, with @SerialName
 * mapping the snake_case keys onto camelCase properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload that lacks any key still decodes: a missing number
 * becomes 0, a missing string becomes empty, and a missing createTime becomes null.
 */
@Serializable
data class GroupBuyProviderWalletRecord(
    val id: String = "",
    @SerialName("biz_type") val bizType: Int = 0,
    @SerialName("biz_type_text") val bizTypeText: String = "",
    @SerialName("biz_no") val bizNo: String = "",
    @SerialName("amount_cents") val amountCents: Long = 0,
    @SerialName("pending_change_cents") val pendingChangeCents: Long = 0,
    @SerialName("available_change_cents") val availableChangeCents: Long = 0,
    @SerialName("frozen_change_cents") val frozenChangeCents: Long = 0,
    @SerialName("pending_after") val pendingAfter: Long = 0,
    @SerialName("available_after") val availableAfter: Long = 0,
    @SerialName("frozen_after") val frozenAfter: Long = 0,
    val remark: String = "",
    @SerialName("create_time") val createTime: String? = null,
)
