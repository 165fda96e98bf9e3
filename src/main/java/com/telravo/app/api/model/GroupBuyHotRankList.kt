/*
 * Wraps the ranking items found under the JSON "list" key, which decodes to an empty list when
 * absent.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyHotRankList(
    val list: List<GroupBuyHotRankItem> = emptyList(),
)
