/*
 * Immutable draft store form keyed by an integer, with every text field defaulting to an empty
 * string.
 */
package com.telravo.app.features.groupbuy.provider

data class GbDraftStoreForm(
    val key: Int,
    val name: String = "",
    val address: String = "",
    val phone: String = "",
    val coverUrl: String = "",
)
