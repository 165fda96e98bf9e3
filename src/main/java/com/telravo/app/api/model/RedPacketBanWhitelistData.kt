/*
 * Decoded whitelist settings: a string flag that defaults to "N", plus a member list.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class RedPacketBanWhitelistData(
    val enabled: String = "N",
    val list: List<RedPacketBanWhitelistMember> = emptyList()
)
