package com.telravo.app.features.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.profile.userposts.UserPostsScreenModel
import com.telravo.app.features.profile.widgets.CircleFavoriteState

/**
 * Content lambda for one post in a lazy list. The index must be a valid position in items.
 */
class FriendPostItem(
    private val items: List<CirclePostItem>,
    private val favoriteState: CircleFavoriteState?,
    private val navigator: Navigator?,
    private val postsModel: UserPostsScreenModel,
    private val moreMenuPostId: MutableState<String?>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        val post = items[index]
        val auth = favoriteState
        // Only the post whose id is in moreMenuPostId shows its menu open, so at most one menu is
        // open in the list. Each callback is rebuilt only when its keyed inputs change.
        FriendProfilePostCard(post, auth, moreMenuPostId.value == post.id, remember(post) { FriendPostToggleMenu(post, moreMenuPostId) }, remember { FriendPostCloseMenu(moreMenuPostId) }, remember(navigator, post) { FriendPostOpenDetail(post, navigator) }, remember(postsModel, post) { FriendPostLike(postsModel, post) }, remember(navigator, post) { FriendPostOpenAuthor(navigator, post) }, remember(post, navigator) { FriendPostDelete(post, navigator, moreMenuPostId) }, remember(post, navigator) { FriendPostReport(post, navigator) }, remember(post, navigator) { FriendPostShare(post, navigator) })
    }
}
