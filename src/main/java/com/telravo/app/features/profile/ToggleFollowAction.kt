/*
 * A no-argument callback that forwards to the profile model's toggleFollow.
 */
package com.telravo.app.features.profile

private class ToggleFollowAction(
    private val model: FriendProfileScreenModel,
) : () -> Unit {
    override fun invoke() {
        model.toggleFollow()
    }
}
