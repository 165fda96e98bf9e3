/*
 * Opens the profile of the group linked to a post, passing its id, name and portrait.
 */
package com.telravo.app.features.profile.viewhistory

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.group.GroupProfileScreen

internal class OpenGroupProfileAction(
    private val post: CirclePostItem,
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        // Nothing happens when the post has no relation, the relation has no group, or the group
        // id is blank.
        post.relation?.group?.let { group ->
            if (group.groupId.isNotBlank()) {
                navigator.push(
                    GroupProfileScreen(
                        group.groupId,
                        group.groupName,
                        group.portrait,
                    ),
                )
            }
        }
    }
}
