/*
 * Serializable validity record; every field has a default, so missing keys decode to zero or empty
 * text.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyValidity(
    val type: Int = 0,
    val days: Int = 0,
    val start: String = "",
    val end: String = ""
)
