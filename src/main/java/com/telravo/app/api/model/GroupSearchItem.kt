/*
 * Holds one group entry decoded from JSON, with snake_case keys such as group_id mapped onto
 * camelCase properties.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization gives a missing key zero, an empty string
 * or false instead of failing.
 */
@Serializable
data class GroupSearchItem(
    @SerialName("group_id") val groupId: Long = 0,
    @SerialName("group_name") val groupName: String = "",
    @SerialName("group_no") val groupNo: String = "",
    val portrait: String = "",
    val notice: String = "",
    @SerialName("pretty_number") val prettyNumber: String = "",
    @SerialName("is_pretty_number") val isPrettyNumber: Boolean = false
)
