/*
 * Holds one comment's replies with their loading, more-available and total-count state.
 */
package com.telravo.app.features.airole.feed

import com.telravo.app.api.model.AiRoleComment

data class ReplyThread(
    val replies: List<AiRoleComment> = emptyList(),
    val isLoading: Boolean = false,
    val hasMore: Boolean = false,
    val total: Long = 0,
)
