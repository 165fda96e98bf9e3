/*
 * Adapts an index callback to navigation by pushing a BubbleCircleScreen for the bound post's id.
 */
package com.telravo.app.features.profile.viewhistory

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.bubblecircle.BubbleCircleScreen

internal class OpenBubbleCircleIndexAction(
    private val navigator: Navigator,
    private val post: CirclePostItem,
) : (Int) -> Unit {
    /**
     * The index is not used, so every index opens the same screen for the post.
     */
    override fun invoke(index: Int) {
        navigator.push(
            BubbleCircleScreen(
                post.id,
            ),
        )
    }
}
