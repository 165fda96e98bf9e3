/*
 * Opens the profile of the group linked to a post, passing its id, name and portrait; it does
 * nothing without a related group or with a blank groupId.
 */
package com.telravo.app.features.profile

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.group.GroupProfileScreen

internal class OpenGroupFromPostAction(
    private val post: CirclePostItem,
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        post.relation?.group?.takeIf { it.groupId.isNotBlank() }?.let { group ->
            navigator.push(GroupProfileScreen(group.groupId, group.groupName, group.portrait))
        }
    }
}
