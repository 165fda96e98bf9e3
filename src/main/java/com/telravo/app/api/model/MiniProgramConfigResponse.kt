/*
 * Holds a version string and entry list; absent keys decode to empty defaults.
 */
package com.telravo.app.api.model

import kotlinx.serialization.Serializable

@Serializable
data class MiniProgramConfigResponse(
    val version: String = "",
    val list: List<MiniProgramConfigItem> = emptyList()
)
