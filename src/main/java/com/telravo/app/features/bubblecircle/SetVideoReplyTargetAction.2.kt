package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import com.telravo.app.api.model.CircleCommentItem

/**
 * Binds one reply so the click handler can pass it to setVideoReplyTarget.
 */
private class SetVideoReplyTargetAction(
    private val reply: CircleCommentItem,
    private val videoReplyTargetState: MutableState<CircleCommentItem?>
) : () -> Unit {
    override fun invoke() {
        setVideoReplyTarget(videoReplyTargetState, reply)
    }
}
