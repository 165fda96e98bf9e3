/*
 * Wraps a list of member balances; an absent members key decodes as an empty list.
 */
package com.telravo.app.features.group.members

import kotlinx.serialization.Serializable

@Serializable
data class WalletGroupMemberCoinsRsp(
    val members: List<WalletGroupMemberCoin> = emptyList(),
)
