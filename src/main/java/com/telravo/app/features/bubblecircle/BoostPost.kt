/*
 * Creates a paid boost for a post and applies the result to every local copy of that post. On
 * success it toasts the added heat, works out a new total heat, and writes it into the feed lists,
 * the video and image lists, and the open detail post if its id matches. A failed result or a
 * thrown exception shows a failure toast instead. The boosting flag is reset in every case.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.telravo.app.api.CircleApi
import com.telravo.app.api.model.CircleBoostTier
import com.telravo.app.api.model.CirclePostItem

internal suspend fun boostPost(
    pid: String,
    tier: CircleBoostTier,
    payPwd: String,
    videoPostsState: SnapshotStateList<CirclePostItem>,
    imagePostsState: SnapshotStateList<CirclePostItem>,
    scope: kotlinx.coroutines.CoroutineScope,
    toastJobState: MutableState<kotlinx.coroutines.Job?>,
    toastMessageState: MutableState<String?>,
    feedPosts: List<SnapshotStateList<CirclePostItem>>,
    detailPostStateDelegate: MutableState<CirclePostItem?>,
    isBoostingStateDelegate: MutableState<Boolean>
) {
    try {
        val result = CircleApi.createBoost(postId = pid, tier = tier.tier, payPwd = payPwd)
        if (result.isSuccess) {
            // 服务器返回实际累加的热度，缺失时退回到档位默认值
            val addedAmount = CircleApi.boostDeltaOf(result) ?: tier.heat
            // The server's added amount is preferred; the tier's own heat value is used only when
            // the response has none.
            showToast(scope, toastJobState, toastMessageState, "助力成功，热度 +$addedAmount")
            // 同步汇总后的总热度；缺失时本地累加兜底
            val newTotalHeat = CircleApi.boostHeatOf(result)
                ?: ((findFeedPost(feedPosts, pid)?.boostHeat ?: 0.0) + addedAmount)
            updateFeedPost(feedPosts, pid) { it.copy(boostHeat = newTotalHeat) }
            // 同步更新本地帖子列表中的助力热度
            for (list in listOf(videoPostsState, imagePostsState)) {
                // Assigning by index swaps in a new copy, which the snapshot list reports as a
                // change. Every entry with a matching id is updated, duplicates included.
                for (i in list.indices) {
                    if (list[i].id == pid) {
                        list[i] = list[i].copy(boostHeat = newTotalHeat)
                    }
                }
            }
            // 同步更新详情页中的帖子数据
            val currentDetail = getDetailPost(detailPostStateDelegate)
            // A null detail post fails the id check, so the detail state is left untouched.
            if (currentDetail?.id == pid) {
                setDetailPost(detailPostStateDelegate, currentDetail.copy(boostHeat = newTotalHeat))
            }
        } else {
            // A blank server message is replaced by the generic failure text.
            showToast(scope, toastJobState, toastMessageState, result.msg.ifBlank { "助力失败" })
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine stops, rather than being reported as a boost
        // failure.
        if (e is kotlinx.coroutines.CancellationException) throw e
        log("boost", "error: ${e.message}")
        showToast(scope, toastJobState, toastMessageState, "助力失败: ${e.message ?: "未知错误"}")
    } finally {
        // This runs on success, on failure and on cancellation, so the flag cannot stay set.
        setIsBoosting(isBoostingStateDelegate, false)
    }
}
