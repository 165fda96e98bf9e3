/*
 * Marks a top-level comment as the reply target through a shared setter that other code can also
 * call.
 */
package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import com.telravo.app.api.model.CircleCommentItem

internal class SetVideoReplyTargetAction(private val parent: CircleCommentItem, private val videoReplyTarget: MutableState<CircleCommentItem?>) : () -> Unit {

    override fun invoke() {
        setVideoReplyTarget(videoReplyTarget, parent)
    }
}

/**
 * Passing null clears the target. Every composable that reads this state recomposes on change.
 */
fun setVideoReplyTarget(videoReplyTargetState: MutableState<CircleCommentItem?>, reply: CircleCommentItem?) {
    videoReplyTargetState.value = reply
}
