/*
 * Submits a top-ranking bid for a post and reports the outcome by toast. On a non-null API result
 * it toasts the slot, e.g. "第3名" for rankSlot 3, then refreshes the feeds that are already loaded.
 * A null result or an exception toasts a failure message instead.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap

import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CirclePostItem

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/** 竞价置顶。 */
internal suspend fun placeTopBid(
    pid: String,
    rankSlot: Int,
    duration: Int,
    payPwd: String,
    scope: CoroutineScope,
    toastJob: MutableState<Job?>,
    toastMessage: MutableState<String?>,
    feedPosts: List<SnapshotStateList<CirclePostItem>>,
    feedLoaded: SnapshotStateMap<Int, Boolean>,
    feedLoading: SnapshotStateMap<Int, Boolean>,
    isGuest: Boolean,
    feedHasMore: SnapshotStateMap<Int, Boolean>,
    feedPage: SnapshotStateMap<Int, Int>,
    isBidding: MutableState<Boolean>,
) {
    try {
        val result = CircleApi.createBid(pid, rankSlot, duration, payPwd)
        if (result != null) {
            showToast(scope, toastJob, toastMessage, "竞价置顶成功！第${rankSlot}名")
            refreshLoadedFeeds(feedPosts, feedLoaded, feedLoading,
                isGuest, scope, feedHasMore, feedPage,
                toastJob, toastMessage)
        } else {
            showToast(scope, toastJob, toastMessage, "竞价置顶失败")
        }
    } catch (e: Exception) {
        // Rethrows cancellation so the coroutine stops instead of showing a failure toast.
        if (e is kotlinx.coroutines.CancellationException) throw e
        log("bid", "error: ${e.message}")
        // A null exception message falls back to 未知错误.
        showToast(scope, toastJob, toastMessage, "竞价置顶失败: ${e.message ?: "未知错误"}")
    } finally {
        // Runs on every path, including cancellation, so the bidding flag is always reset.
        isBidding.value = false
    }
}
