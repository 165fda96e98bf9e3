/*
 * Suspending wrapper that delegates to the screen's favorites refresh, passing the scope with the
 * favorite id list and item-id map.
 */
package com.telravo.app.features.profile.mycircleposts

import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

private suspend fun refreshFavoritesEffect(
    scope: CoroutineScope,
    favoriteIds: SnapshotStateList<String>,
    favoriteItemIds: SnapshotStateMap<String, Long>,
) {
    MyCirclePostsScreen.refreshCircleFavorites(scope, favoriteIds, favoriteItemIds)
}
