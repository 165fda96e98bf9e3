/*
 * Serializable config entry whose defaults let absent JSON keys decode; iconUrl reads the key
 * icon_url.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MiniProgramConfigItem(
    val code: String = "",
    val name: String = "",
    @SerialName("icon_url") val iconUrl: String = "",
    val sort: Int = 0,
    val status: Int = 1
)
