/*
 * Renders one row of the user's own circle-post list as a PostCard and connects each card callback
 * to the screen model, the navigator or shared Compose state. The class is itself a composable
 * item lambda that takes an index, so it can be passed as a LazyItemScope item body and reads
 * items[itemIndex]. Most menu actions act indirectly: they close the more-menu by clearing
 * moreMenuPostId and store the post id in a state holder shared with the caller
 * (offlinePostConfirm, deletePostConfirm, editTarget). Favorite state lives in favoriteIds,
 * favoriteItemIds and favoriteProcessing, which toggleFavorite touches only through the callbacks
 * passed to it.
 */
package com.telravo.app.features.profile.mycircleposts

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import cafe.adriel.voyager.navigator.Navigator
import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.bubblecircle.PostCard
import com.telravo.app.features.bubblecircle.PostType
import com.telravo.app.features.bubblecircle.displayType
import com.telravo.app.features.profile.FriendProfileScreen
import kotlinx.coroutines.CoroutineScope

/**
 * Every state holder comes in through the constructor, so all rows built from one instance share
 * them; because moreMenuPostId holds a single id, at most one card's menu is expanded at a time.
 */
class MyCirclePostsScreenItems4(
    private val items: List<CirclePostItem>,
    private val favoriteIds: SnapshotStateList<Long>,
    private val openPostDetail: (CirclePostItem) -> Unit,
    private val model: MyCirclePostsScreenModel,
    private val scope: CoroutineScope,
    private val navigator: Navigator,
    private val moreMenuPostId: MutableState<Long?>,
    private val offlinePostConfirm: MutableState<Long?>,
    private val favoriteProcessing: SnapshotStateMap<Long, Boolean>,
    private val favoriteItemIds: SnapshotStateMap<Long, Long?>,
    private val editTarget: MutableState<EditTarget?>,
    private val deletePostConfirm: MutableState<Long?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        lazyItemScope: LazyItemScope,
        itemIndex: Int
    ) {
        // itemIndex must be within the bounds of items, or this lookup throws.
        val item = items[itemIndex]
        // A pending post, with auditStatus 2, gets a do-nothing card click and actionsEnabled set
        // to false.
        val isPending = item.auditStatus == 2
        // favoriteIds is a snapshot list, so reading it here recomposes the row when the favorite
        // set changes.
        val isFavorited = favoriteIds.contains(item.id)
        // The updateFavoriteIds callback only removes this post from favoriteIds and
        // favoriteItemIds and never adds it; favoriteProcessing marks the id busy until
        // endActionProcessing removes it.
        PostCard(
            item = item,
            onLike = { model.toggleLike(item) },
            onComment = { openPostDetail(item) },
            onToggleFavorite = {
                model.toggleFavorite(
                    scope,
                    item,
                    startActionProcessing = { favoriteProcessing[item.id] = true },
                    endActionProcessing = { favoriteProcessing.remove(item.id) },
                    getFavoriteIdsSize = { favoriteIds.size },
                    updateFavoriteIds = {
                        favoriteIds.remove(item.id)
                        favoriteItemIds.remove(item.id)
                    },
                )
            },
            onAuthorClick = {
                navigator.push(FriendProfileScreen(item.userId, item.user.nickname, item.user.portrait))
            },
            isFavorited = isFavorited,
            onContentClick = { openPostDetail(item) },
            // Only image posts open the detail from an image tap
            onImageClick = if (displayType(item) == PostType.IMAGE) {
                { _ -> openPostDetail(item) }
            } else {
                // This is null rather than an empty lambda, unlike the pending case of
                // onCardClick.
                null
            },
            // Pending posts are not clickable
            onCardClick = if (isPending) {
                {}
            } else {
                { openPostDetail(item) }
            },
            isOwnPost = true,
            menuExpanded = (moreMenuPostId.value == item.id),
            onMoreClick = {
                moreMenuPostId.value = item.id
            },
            onMenuDismiss = { moreMenuPostId.value = null },
            onMenuEdit = {
                moreMenuPostId.value = null
                editTarget.value = EditTarget(
                    postId = item.id,
                    initialContent = item.content.orEmpty(),
                    initialVisibility = item.visibility ?: 1,
                    initialImageUrls = item.images ?: emptyList(),
                )
            },
            onMenuDelete = {
                moreMenuPostId.value = null
                deletePostConfirm.value = item.id
            },
            // Approved, online posts can be taken offline
            onMenuOffline = if (item.auditStatus == 1 && item.offlineStatus == 0) {
                {
                    // The menu closes first, so only the confirmation state stays set for this
                    // post.
                    moreMenuPostId.value = null
                    offlinePostConfirm.value = item.id
                }
            } else {
                null
            },
            // Offline posts can be restored
            onMenuRestore = if (item.offlineStatus == 1) {
                {
                    // Restore calls the model directly, with no confirmation step, unlike offline
                    // and delete.
                    model.restorePost(item.id)
                    moreMenuPostId.value = null
                }
            } else {
                // Offline needs offlineStatus 0 and restore needs offlineStatus 1, so at most one
                // of the two actions is non-null for any post.
                null
            },
            actionsEnabled = !isPending,
            onFollowClick = null,
            onReport = {
                navigator.push(
                    ReportScreen(
                        targetType = 1,
                        targetId = item.id,
                        targetUserId = item.userId,
                    )
                )
            },
            onReportAuthor = {
                navigator.push(
                    ReportScreen(
                        targetType = 2,
                        targetId = item.userId,
                        targetUserId = item.userId,
                    )
                )
            },
        )
    }
}
