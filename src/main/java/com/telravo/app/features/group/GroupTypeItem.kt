/*
 * Plain value holding a group type's id, display name and emoji.
 */
package com.telravo.app.features.group

data class GroupTypeItem(
    val id: String,
    val name: String,
    val emoji: String
)
