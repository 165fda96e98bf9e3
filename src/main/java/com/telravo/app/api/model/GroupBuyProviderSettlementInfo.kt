/*
 * Serializable settlement state holding the current details, an optional pending change and the
 * history of changes.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing JSON keys decode to the defaults, so canSubmit stays true unless "can_submit" is sent.
 */
@Serializable
data class GroupBuyProviderSettlementInfo(
    val current: GroupBuyProviderSettlementCurrent? = null,
    val pending: GroupBuyProviderSettlementChange? = null,
    val history: List<GroupBuyProviderSettlementChange> = emptyList(),
    @SerialName("can_submit") val canSubmit: Boolean = true,
)
