/*
 * Holds a group's ids, name and portrait, read from the snake_case JSON keys named in each
 * SerialName.
 */
package com.telravo.app.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each field defaults to empty, so a key missing from the JSON still decodes.
 */
@Serializable
data class CircleRelationGroup(
    @SerialName("group_id") val groupId: String = "",
    @SerialName("group_no") val groupNo: String = "",
    @SerialName("openim_group_id") val openimGroupId: String = "",
    @SerialName("group_name") val groupName: String = "",
    val portrait: String = "",
)
