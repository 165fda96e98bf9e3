/*
 * Pushes a BubbleCircleScreen for the bound post's id onto the navigator, so a no-argument
 * callback opens it on top of the current screen.
 */
package com.telravo.app.features.profile.viewhistory

import cafe.adriel.voyager.navigator.Navigator

import com.telravo.app.api.model.CirclePostItem
import com.telravo.app.features.bubblecircle.BubbleCircleScreen

internal class OpenBubbleCircleAction(
    private val navigator: Navigator,
    private val post: CirclePostItem,
) : () -> Unit {
    override fun invoke() {
        navigator.push(BubbleCircleScreen(post.id))
    }
}
