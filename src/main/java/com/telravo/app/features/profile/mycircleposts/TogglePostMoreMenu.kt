/*
 * Toggles the more-menu for one post.
 */
package com.telravo.app.features.profile.mycircleposts

import androidx.compose.runtime.MutableState
import com.telravo.app.api.model.CirclePostItem

private class TogglePostMoreMenu(
    private val post: CirclePostItem,
    private val moreMenuPostId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // Only one id is held, so tapping the same post closes it and another post moves it.
        moreMenuPostId.value = if (moreMenuPostId.value == post.id) null else post.id
    }
}
