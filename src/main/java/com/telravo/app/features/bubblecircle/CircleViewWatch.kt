/*
 * Counts a post as viewed once per account after 5 seconds of continuous viewing, then reports it
 * to CircleApi. The composable timer restarts its wait whenever visibility or playback inputs
 * change. After the wait it checks the app is in the foreground and re-reads the latest inputs. It
 * then calls the recording function, which skips duplicates using an in-memory set of
 * account-and-post keys.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import com.telravo.app.api.CircleApi
import com.telravo.app.core.config.AppConfig
import com.telravo.app.core.storage.AccountManager
import com.telravo.app.core.ui.isAppInForegroundNow
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/** 观看满 5 秒计 1 次浏览（视频须已出画；普通图/纯文无首帧门槛；须在前台且最终可见）。 */
const val CIRCLE_VIEW_MIN_MS = 5_000L
/**
 * Keys are added before the network call, so a failed report is not retried while this set lives.
 */
private val recordedViewKeys = mutableSetOf<String>()

private fun viewKey(postId: String): String {
    // Without an account the key is just ":postId".
    val account = AccountManager.currentAccountId.orEmpty()
    return "$account:$postId"
}

fun hasCirclePostBeenRecorded(postId: String): Boolean {
    if (postId.isBlank()) return false
    return viewKey(postId) in recordedViewKeys
}

private suspend fun recordCirclePostViewOnce(postId: String) {
    if (postId.isBlank()) return
    if (!AccountManager.isLoggedIn()) return
    // add returns false for an existing key, so each account and post reports at most once.
    if (!recordedViewKeys.add(viewKey(postId))) return
    if (AppConfig.App.debug) {
        println("🔵 [CircleViewWatch] " + "观看满 ${CIRCLE_VIEW_MIN_MS}ms，回报 postId=$postId")
    }
    // Keeps the report running even if the calling effect is cancelled mid-request.
    withContext(NonCancellable) {
        CircleApi.recordView(postId)
    }
}

/**
 * 视频帖：可见后须等首帧出画且正在播放再计时；图片/纯文帖可见即计时。
 */
@Composable
fun CirclePostViewTimer(
    postId: String,
    eligible: Boolean,
    isVideo: Boolean,
    firstFrameRendered: Boolean = true,
    isPlaying: Boolean = true,
) {
    val currentEligible = rememberUpdatedState(eligible)
    val currentFirstFrame = rememberUpdatedState(firstFrameRendered)
    val currentPlaying = rememberUpdatedState(isPlaying)
    // Any key change restarts the wait: a video paused at 3 seconds and resumed waits a full 5
    // seconds again.
    LaunchedEffect(postId, eligible, isVideo, firstFrameRendered, isPlaying) {
        if (!AccountManager.isLoggedIn()) return@LaunchedEffect
        if (!eligible || postId.isBlank()) return@LaunchedEffect
        if (isVideo && !(firstFrameRendered && isPlaying)) return@LaunchedEffect
        if (hasCirclePostBeenRecorded(postId)) return@LaunchedEffect
        delay(CIRCLE_VIEW_MIN_MS)
        if (!isAppInForegroundNow()) return@LaunchedEffect
        // Reads the updated-state values rather than the values captured when the effect started.
        if (!currentEligible.value || postId.isBlank()) return@LaunchedEffect
        if (isVideo && !(currentFirstFrame.value && currentPlaying.value)) return@LaunchedEffect
        recordCirclePostViewOnce(postId)
    }
}
