package com.telravo.app.features.bubblecircle

import androidx.compose.runtime.MutableState
import com.telravo.app.api.model.CircleCommentItem

internal class SetVideoReplyTargetAction(private val parent: CircleCommentItem, private val videoReplyTarget: MutableState<CircleCommentItem?>) : () -> Unit {

    override fun invoke() {
        // Replaces any earlier reply target with this comment.
        videoReplyTarget.value = parent
    }
}
