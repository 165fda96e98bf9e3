/*
 * More-menu action that closes the menu and sets this post as the edit target for whatever
 * observes it.
 */
package com.telravo.app.features.profile.mycircleposts

import androidx.compose.runtime.MutableState
import com.telravo.app.api.model.CirclePostItem

private class OpenPostEditor(
    private val post: CirclePostItem,
    private val moreMenuPostId: MutableState<String?>,
    private val editTarget: MutableState<CirclePostItem?>,
) : () -> Unit {
    override fun invoke() {
        moreMenuPostId.value = null
        editTarget.value = post
    }
}
