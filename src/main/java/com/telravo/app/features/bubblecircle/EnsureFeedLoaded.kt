/*
 * Starts a first-page load for the selected feed tab, but only when the feed view is showing and
 * that tab is not yet marked loaded. All the shared feed state is passed on to loadPosts with page
 * 1.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState

private fun ensureFeedLoaded(
    isGuest: Boolean,
    feedLoaded: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Boolean>,
    selectedTab: MutableState<Int>,
    currentView: MutableState<BubbleCircleView>,
    feedLoading: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Boolean>,
    scope: kotlinx.coroutines.CoroutineScope,
    feedPosts: List<androidx.compose.runtime.snapshots.SnapshotStateList<com.telravo.app.api.model.CirclePostItem>>,
    feedHasMore: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Boolean>,
    feedPage: androidx.compose.runtime.snapshots.SnapshotStateMap<Int, Int>,
    toastJob: MutableState<kotlinx.coroutines.Job?>,
    toastMessage: MutableState<String?>
) {
    // Guests stop here for tabs 2 and 3, so those tabs never load for them.
    if (isGuest && (selectedTab.value == 2 || selectedTab.value == 3)) return
    // Tabs 1 and 4 are always skipped. A missing feedLoaded entry counts as not loaded, so tab 0
    // with no entry loads page 1.
    if (currentView.value == BubbleCircleView.FEED
        && selectedTab.value != 1 && selectedTab.value != 4
        && feedLoaded[selectedTab.value] != true) {
        loadPosts(feedLoading, isGuest, scope, feedPosts, feedHasMore, feedPage, feedLoaded, toastJob, toastMessage, selectedTab.value, 1)
    }
}
