/*
 * Click callback that opens the group profile for a post tied to a group, passing the group's id,
 * name and portrait.
 */
package com.telravo.app.features.profile.mycircleposts

import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.group.GroupProfileScreen

private class OpenCircleGroupProfile(
    private val post: CirclePostItem,
    private val navigator: Navigator,
) : () -> Unit {
    override fun invoke() {
        val group = post.relation?.group
        // A post with no related group or a blank group id does nothing, so the tap is ignored.
        if (group != null && group.groupId.isNotBlank()) {
            navigator.push(
                GroupProfileScreen(
                    groupID = group.groupId,
                    groupName = group.groupName,
                    faceURL = group.portrait,
                )
            )
        }
    }
}
