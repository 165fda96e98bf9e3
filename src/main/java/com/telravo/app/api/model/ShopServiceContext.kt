/*
 * Serializable shop service record whose defaults let decoding without these fields yield blank
 * text, zero id and available true.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ShopServiceContext(
    val type: String = "",
    val id: Long = 0L,
    val title: String = "",
    val available: Boolean = true,
) {
    /**
     * True only when type and title contain non-whitespace text; id and available never affect it.
     */
    val hasContent: Boolean
        get() = type.isNotBlank() && title.isNotBlank()
}
