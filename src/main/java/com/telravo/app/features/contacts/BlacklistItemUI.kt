/*
 * Immutable row model for one blocked user: ID, nickname and portrait.
 */
package com.telravo.app.features.contacts

data class BlacklistItemUI(
    val userID: String,
    val nickname: String,
    val portrait: String
)
