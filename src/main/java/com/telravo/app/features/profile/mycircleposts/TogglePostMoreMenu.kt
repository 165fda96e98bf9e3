package com.telravo.app.features.profile.mycircleposts

import androidx.compose.runtime.MutableState
import com.telravo.app.api.model.CirclePostItem

private class TogglePostMoreMenu(
    private val post: CirclePostItem,
    private val moreMenuPostId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The same post closes its menu; another post switches to it, so at most one is open.
        MyCirclePostsScreen.setMoreMenuPostId(
            moreMenuPostId,
            if (MyCirclePostsScreen.moreMenuPostIdValue(moreMenuPostId) == post.id) null else post.id,
        )
    }
}
