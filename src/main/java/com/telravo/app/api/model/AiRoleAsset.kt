/*
 * Models one serializable asset record; every field has a default, so JSON missing any key still
 * decodes.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AiRoleAsset(
    @SerialName("asset_id") val assetId: String = "",
    val url: String = "",
    val source: Int = 1,
    val prompt: String = "",
    @SerialName("create_time") val createTime: Long = 0,
) {
    val isGenerated: Boolean get() = source == AI_ROLE_ASSET_SOURCE_GENERATED
    /**
     * An asset counts as usable only when its url holds at least one non-whitespace character.
     */
    val usable: Boolean get() = url.isNotBlank()
}
