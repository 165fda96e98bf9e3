/*
 * Hides the shared home bottom bar when the circle is off the feed view or any overlay is open.
 * The overlays are the boost or bid sheets and their password prompts, a share sheet, the video
 * comment drawer, the text reader, or an AI call.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import com.telravo.app.features.home.HomeScreen

internal fun updateHideBottomBar(
    aiCalling: Boolean,
    currentView: MutableState<BubbleCircleView>,
    showBoostSheet: MutableState<Boolean>,
    showBoostPassword: MutableState<Boolean>,
    showBidSheet: MutableState<Boolean>,
    showBidPassword: MutableState<Boolean>,
    shareSheetPost: MutableState<com.telravo.app.api.model.CirclePostItem?>,
    showVideoCommentDrawer: MutableState<Boolean>,
    textReaderPostId: MutableState<String?>
) {
    HomeScreen.hideBottomBar.value = currentView.value != BubbleCircleView.FEED
            || showBoostSheet.value || showBoostPassword.value
            || showBidSheet.value || showBidPassword.value
            || shareSheetPost.value != null || aiCalling || showVideoCommentDrawer.value
            || textReaderPostId.value != null
}
