/*
 * Models one city decoded from JSON; missing keys fall back to empty strings or false, and the
 * JSON key is_open maps to isOpen.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class GroupBuyCity(
    val code: String = "",
    val name: String = "",
    @SerialName("is_open") val isOpen: Boolean = false,
    val hot: Boolean = false,
    val pinyin: String = ""
)
