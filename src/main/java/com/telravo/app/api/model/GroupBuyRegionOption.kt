/*
 * Decodes one region option from snake_case JSON and derives a display label.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode as empty, zero or false rather than failing.
 */
@Serializable
data class GroupBuyRegionOption(
    val code: String = "",
    @SerialName("parent_code") val parentCode: String = "",
    val level: Int = 0,
    val name: String = "",
    @SerialName("short_name") val shortName: String = "",
    val pinyin: String = "",
    @SerialName("quota_open") val quotaOpen: Boolean = false,
    @SerialName("max_providers") val maxProviders: Int = 0,
    val occupied: Int = 0,
    val remaining: Int = 0,
) {
    /**
     * Uses name when shortName is empty or only whitespace.
     */
    val displayName: String get() = if (shortName.isBlank()) name else shortName
}
