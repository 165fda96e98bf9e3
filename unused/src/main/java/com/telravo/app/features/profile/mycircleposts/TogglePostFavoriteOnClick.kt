/*
 * Click handler that captures one post with the shared favorite state: the per-post processing
 * map, the favorite id list, the favorite item id map, a coroutine scope and the model.
 */
package com.telravo.app.features.profile.mycircleposts

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.telravo.app.api.model.CirclePostItem

import kotlinx.coroutines.CoroutineScope

private class TogglePostFavoriteOnClick(
    private val post: CirclePostItem,
    private val favoriteProcessing: SnapshotStateMap<String, Boolean>,
    private val scope: CoroutineScope,
    private val favoriteIds: SnapshotStateList<String>,
    private val favoriteItemIds: SnapshotStateMap<String, Long>,
    private val model: MyCirclePostsScreenModel,
) : () -> Unit {
    @Suppress("ACCIDENTAL_OVERRIDE", "CANNOT_OVERRIDE_INVISIBLE_MEMBER")
    override fun invoke() {
        // All toggling work is delegated to togglePostFavorite, which receives every captured
        // value, with the post passed last.
        togglePostFavorite(favoriteProcessing, scope, favoriteIds, favoriteItemIds, model, post)
    }
}
