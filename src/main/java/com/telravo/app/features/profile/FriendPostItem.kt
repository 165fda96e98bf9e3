/*
 * Shows one post of the friend's posts tab through FriendProfilePostCard and turns each card
 * callback into an action object. The caller owns the menu state. This item only compares
 * activePostId with its own post id and reports changes through onActivePostIdChange.
 */
package com.telravo.app.features.profile

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.profile.userposts.UserPostsScreenModel
import com.telravo.app.features.profile.widgets.CircleFavoriteState

/**
 * One post of the friend's posts tab. Only the post whose id is activePostId shows its menu open,
 * so at most one menu is open in the list.
 */
@Composable
internal fun FriendPostItem(
    post: CirclePostItem,
    favoriteState: CircleFavoriteState,
    postsModel: UserPostsScreenModel,
    activePostId: String?,
    onActivePostIdChange: (String?) -> Unit,
    onOpenDetail: () -> Unit,
) {
    val navigator = LocalNavigator.currentOrThrow
    // Setting the shared id to null closes whichever menu is open. Both dismiss and report use
    // this.
    val closeMenu = { onActivePostIdChange(null) }
    FriendProfilePostCard(
        post = post,
        favoriteState = favoriteState,
        moreMenuOpen = activePostId == post.id,
        onToggleMoreMenu = { onActivePostIdChange(if (activePostId == post.id) null else post.id) },
        onDismissMoreMenu = closeMenu,
        onOpenDetail = onOpenDetail,
        onLike = remember(postsModel, post) { ToggleLikeAction(postsModel, post) },
        onShare = remember(navigator, post) { ForwardPostAction(navigator, post) },
        onReport = ReportPostAction(post, navigator, closeMenu),
        onGroupClick = remember(post, navigator) { OpenGroupFromPostAction(post, navigator) },
        onDealClick = remember(post, navigator) { OpenDealFromPostAction(post, navigator) },
    )
}
