/*
 * Group member entry whose fields all default to empty strings, so any of them may be omitted.
 */
package com.telravo.app.features.group

data class GroupProfileMember(
    val userID: String = "",
    val faceURL: String = "",
    val label: String = "",
    val memberType: String = "",
)
