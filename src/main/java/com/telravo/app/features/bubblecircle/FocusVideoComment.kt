/*
 * Moves focus to the video comment input only while a reply target is set; a null target leaves
 * focus alone.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.telravo.app.api.model.CircleCommentItem

/** 有回复目标时让视频评论输入框获取焦点。 */
internal fun focusVideoComment(
    videoCommentFocusRequester: FocusRequester,
    videoReplyTarget: MutableState<CircleCommentItem?>,
) {
    if (videoReplyTarget.value != null) {
        videoCommentFocusRequester.requestFocus()
    }
}
